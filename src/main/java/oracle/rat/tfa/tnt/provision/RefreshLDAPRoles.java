/*
 * Refreshes the LDAP-sourced roles of one system. run marks the refresh started, opens one LDAP
 * connection and hands each role to refreshRole. refreshRole builds an iGroupDelta of the role
 * against its group and then either applies the group's members or skips the group. The counters
 * are fields that refreshRole adds to and run reports, whether the refresh completes or aborts.
 * run never resets them, so a second run on the same instance adds to the first. setProperties
 * must come before run.
 */
package oracle.rat.tfa.tnt.provision;

import framework.Role;
import framework.ldap.LDAPGroup;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import javax.naming.NameNotFoundException;

import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.MiscUtils;

/**
 * the db refresh task DbRefreshController submits: each LDAP-sourced role of the system gets the
 * members of the directory group cn=&lt;role name&gt;,&lt;timed.provisioning.group.base&gt;, read
 * through timed.provisioning.ldap.url, .principal and .credentials. A group whose change passes
 * timed.provisioning.change.threshold (a ratio, default 1.0) is left as it is and counted. The
 * counts of the applied groups finish the refresh, and the next one is set
 * timed.provisioning.refresh.days (default 1) days ahead. Any failure finishes it as aborted.
 */
public class RefreshLDAPRoles implements Runnable
{

    private Logger log = Logger.getLogger("webtools.RefreshLDAPRoles");

    private iApplicationsDao dao = new ApplicationsDao();

    private iGroupDeltaFactory deltaFactory = new GroupDeltaFactory();

    private Properties props;

    private long totalMembers;

    private long deletedMembers;

    private long addedMembers;

    private long groupCount;

    private long groupsOverThreshold;

    public void setProperties(Properties props)
    {
        this.props = props;
    }

    public void run()
    {
        // This read is outside the try, so with no properties set, run throws here and no refresh
        // is recorded.
        String systemCode = props.getProperty("timed.provisioning.system.code");

        LDAPConnection ldap = null;

        try
        {
            dao.setDataSource(DatabaseUtils.getDataSource(props,
                    props.getProperty("timed.provisioning.datasource.name")));

            dao.startDbRefresh(systemCode);

            ldap = LDAPConnection.getOpenConnection("timed.provisioning.ldap", props);

            Iterator roles = dao.getLdapSourcedRoles(systemCode).iterator();

            while (roles.hasNext())
                refreshRole(systemCode, (Role)roles.next(), ldap);

            // Gives the share of changed members among the applied groups: 5 added and 3 deleted
            // against 80 members gives 0.1. With no members the share is 0 rather than NaN or
            // Infinity.
            double percentChange = totalMembers == 0 ? 0
                    : (double)(addedMembers + deletedMembers) / (double)totalMembers;

            dao.finishDbRefresh(systemCode, "completed", null, totalMembers, deletedMembers,
                    addedMembers, percentChange, groupCount, groupsOverThreshold);

            // The next refresh date is set only after a completed refresh.
            dao.updateNextDbRefreshDate(systemCode,
                    MiscUtils.getIntProperty(props, "timed.provisioning.refresh.days", 1));
        }
        catch (Exception e)
        {
            log.severe("Db refresh of " + systemCode + " aborted: " + e);
            // The abort is recorded with the counts reached so far and a change of 0. If recording
            // also fails, the second error is only logged, so run never throws from here.
            try
            {
                dao.finishDbRefresh(systemCode, "aborted", e.toString(), totalMembers,
                        deletedMembers, addedMembers, 0, groupCount, groupsOverThreshold);
            }
            catch (Exception e2)
            {
                log.severe("Unable to record the aborted db refresh of " + systemCode + ": " + e2);
            }
        }
        finally
        {
            // Closes the directory context whether the refresh completed or aborted, and ignores
            // any failure to close it.
            if (ldap != null && ldap.isOpen())
            {
                try
                {
                    ldap.getDirContext().close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private void refreshRole(String systemCode, Role role, LDAPConnection ldap) throws Exception
    {
        LDAPGroup group = null;

        // A missing group leaves group null: the delta is built against no group and, unless it
        // passes the threshold, updateGroupMembers gets an empty Vector. Any other error ends the
        // whole refresh as aborted.
        try
        {
            group = new LDAPGroup(ldap.getDirContext(), "cn=" + role.getName() + ","
                    + props.getProperty("timed.provisioning.group.base"));
        }
        catch (NameNotFoundException e)
        {
            log.warning("Role " + role.getName() + " has no group in ldap");
        }

        iGroupDelta delta = deltaFactory.createInstance(role, group);

        // Every role counts as a group, including those skipped for passing the threshold.
        groupCount++;

        // The test is strictly greater: with the default 1.0, a delta of exactly 1.0 is still
        // applied, while with 0.2 a delta of 0.25 is skipped. The threshold is read again for each
        // role.
        if (delta.getDelta() > MiscUtils.getDoubleProperty(props,
                "timed.provisioning.change.threshold", 1.0))
        {
            log.warning("Role " + role.getName() + " not refreshed, its change passes the threshold");
            groupsOverThreshold++;
            return;
        }

        dao.updateGroupMembers(systemCode, role.getName(),
                group == null ? new Vector() : group.getMembers());

        // Only applied groups add to the member counts, and only after updateGroupMembers has
        // returned.
        totalMembers += delta.getMemberCount();
        deletedMembers += delta.getDeletedMemberCount();
        addedMembers += delta.getNewMemberCount();
    }
}
