/*
 * Builds a GroupDelta for a role and an LDAP group, behind the factory interface.
 */
package oracle.rat.tfa.tnt.provision;

import framework.Role;
import framework.ldap.LDAPGroup;

/*
   creates GroupDelta instances.
 */

public class GroupDeltaFactory implements iGroupDeltaFactory
{

    public iGroupDelta createInstance(Role role, LDAPGroup ldapGroup)
    {
        return new GroupDelta(role,ldapGroup);
    }

}
