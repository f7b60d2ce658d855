/*
 * RefreshLDAPRoles passes a null group when the role has none.
 */
package oracle.rat.tfa.tnt.provision;

import framework.Role;
import framework.ldap.LDAPGroup;

public interface iGroupDeltaFactory
{
    public iGroupDelta createInstance(Role role, LDAPGroup ldapGroup);
}
