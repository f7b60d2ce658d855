/*
 * Compares a role's members from the database with an LDAP group's members, matching them by
 * lower-cased email, and works out who would be added and who deleted. The constructor fixes the
 * order of work: both member sets are loaded first, then additions (LDAP minus database) and
 * deletions (database minus LDAP) are derived from them, and only then is a summary logged. All
 * four sets are filled once in the constructor, so the count and delta getters only read them
 * afterwards.
 */
package oracle.rat.tfa.tnt.provision;

import framework.Member;
import framework.Role;
import framework.ldap.LDAPGroup;
import framework.ldap.LDAPGroupMember;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.rat.tfa.tnt.util.StringUtils;

/*
    provides utility methods to compare a database group record against
    an LDAP group record.  Supports delta calculations.
*/

public class GroupDelta implements iGroupDelta
{

    private Logger log = Logger.getLogger("webtools.GroupDelta");

    /**
     * Each set holds lower-cased email strings; as sorted sets they drop duplicates and make the
     * logged member lists come out in alphabetical order.
     */
    private Set dbMembers = new TreeSet(new java.util.ArrayList());

    private Set ldapMembers = new TreeSet(new java.util.ArrayList());

    private Set newMembers = new TreeSet(new java.util.ArrayList());

    private Set delMembers = new TreeSet(new java.util.ArrayList());

    public GroupDelta(Role role, LDAPGroup ldapGroup)
    {
        loadDbMembers(role);

        loadLdapMembers(ldapGroup);

        deriveNewMembers();

        deriveDeleteMembers();
        
        logChanges(ldapGroup);
        
    }

    private void logChanges(LDAPGroup ldapGroup)
    {
        // Without an LDAP group nothing is logged, although the sets are still built, the
        // LDAP-side ones empty.
        if(ldapGroup != null)
        {
            DecimalFormat df = new DecimalFormat("###,###");
            
            NumberFormat nf = NumberFormat.getPercentInstance();
            nf.setMinimumFractionDigits(1);
            
            // With 4 LDAP members, 1 deleted and 2 added, the line reports a percent change of
            // 75.0%, as the percent format is given one fraction digit.
            log.info(
                            "Group: " + ldapGroup.getName() + 
                            " refreshed. " 
                            + df.format(ldapMembers.size()) 
                            + " total members. "
                            + df.format(delMembers.size()) 
                            + " deleted, " 
                            + df.format(newMembers.size()) + " added. "
                            + "Percent change: " + nf.format(getDelta())
                    );
            
            logMembers(ldapGroup, delMembers.iterator(), "deleted");

            logMembers(ldapGroup, newMembers.iterator(), "added");
        }
    }

    private void logMembers(LDAPGroup ldapGroup, Iterator i, String action)
    {
        while (i.hasNext())
        {
            String email = (String)i.next();
            log.info("Group: " + ldapGroup.getName() + ", " + action 
                    + " member: " + email);
        }
    }

    private void deriveDeleteMembers()
    {
        delMembers = runMinusOperation(dbMembers, ldapMembers);
    }

    private void deriveNewMembers()
    {
        newMembers = runMinusOperation(ldapMembers, dbMembers);

    }

    /**
     * The result is a copy, so neither input set is altered; for example {a,b,c} minus {b,c,d,e}
     * gives {a}.
     */
    private Set runMinusOperation(Set set1, Set set2)
    {
        Set result = new TreeSet(set1);

        result.removeAll(set2);

        return result;
    }

    private void loadLdapMembers(LDAPGroup ldapGroup)
    {
        List l = new ArrayList();

        // A null group leaves the LDAP set empty, so every database member then counts as a
        // deletion.
        if (ldapGroup != null)
        {
            Vector v = ldapGroup.getMembers();

            for (int i = 0; i < v.size(); i++)
            {
                LDAPGroupMember m = (LDAPGroupMember)v.get(i);

                // even ldap records can be missing an email.
                // skip in that case.

                if (StringUtils.hasValue(m.getEmail()))
                    l.add(m.getEmail().toLowerCase());
            }
        }

        // Lower-casing here and in loadDbMembers makes the comparison ignore case, so a change of
        // case alone never shows up as an add or a delete.
        ldapMembers = new TreeSet(l);
    }

    private void loadDbMembers(Role role)
    {
        List l = new ArrayList();

        if (role != null)
        {
            Vector v = role.getMembers();

            for (int i = 0; i < v.size(); i++)
            {
                Member m = (Member)v.get(i);

                // records can be missing an email.
                // skip in that case.

                if (StringUtils.hasValue(m.getEmail()))
                    l.add(m.getEmail().toLowerCase());
            }
        }

        dbMembers = new TreeSet(l);

    }

    public int getMemberCount()
    {
        return ldapMembers.size();
    }

    public int getNewMemberCount()
    {
        return newMembers.size();
    }

    public int getDeletedMemberCount()
    {
        return delMembers.size();
    }

    /**
     * Adds and deletes both count as change, taken against numMembers: 2 adds, 1 delete and 4
     * members give 0.75. With numMembers at 0 the double division yields Infinity, or NaN when
     * there are no changes either.
     */
    public double getDelta(int numAdds, int numDeletes, int numMembers)
    {
        return (double)(numAdds + numDeletes) / numMembers;
    }

    /**
     * The base is the size of the LDAP set, not of the database set.
     */
    public double getDelta()
    {
        return getDelta(newMembers.size(), delMembers.size(), ldapMembers.size());
    }

}
