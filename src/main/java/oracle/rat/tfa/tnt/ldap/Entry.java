/*
 * Source and DN identify the entry, the comparable attribute types and their values give what
 * entries are compared on, and the two describe methods list the entry and its attributes.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

/**
 * A directory entry read from one source, able to describe and compare itself.
 */
public interface Entry
{
    public String getSource();

    public String getDN();

    public int getMaxMessageWidth();

    public Set getComparableAttributeTypes();

    public Vector getComparableAttributeValues(String type);

    public ArrayList describeEntry();

    public ArrayList describeAttributes();

    public Vector getAttributeValues(String type);
}
