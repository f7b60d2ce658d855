/*
 * setParams configures the provider before getComparableValues is asked for one attribute type's
 * values in an entry.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.Vector;

/**
 * Gives the values an entry's attribute is compared by, loaded by class name.
 */
public interface ComparableValueProvider
{
    public void setParams(String params);

    public Vector getComparableValues(String attributeType, LDAPEntry entry);
}
