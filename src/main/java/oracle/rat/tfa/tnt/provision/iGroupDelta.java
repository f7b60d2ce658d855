/*
 * Gives member counts and a change ratio; RefreshLDAPRoles skips a group whose getDelta() passes
 * its threshold.
 */
package oracle.rat.tfa.tnt.provision;

/*
    the difference between a database role's members and its LDAP group's members
*/

public interface iGroupDelta
{
    public int getMemberCount();

    public int getNewMemberCount();

    public int getDeletedMemberCount();

    public double getDelta(int numAdds, int numDeletes, int numMembers);

    public double getDelta();
}
