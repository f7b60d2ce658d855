/*
 * Every call is keyed by the system code and may throw. RefreshLDAPRoles calls startDbRefresh,
 * then getLdapSourcedRoles, then updateGroupMembers for each applied role, then finishDbRefresh
 * with the status and counts. It calls updateNextDbRefreshDate only after a completed refresh.
 */
package oracle.rat.tfa.tnt.provision;

import java.util.List;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * Data access to the provisioned information of a system, as the db refresh uses it.
 **/

public interface iApplicationsDao {

    public void setDataSource(DataSource ds);

    public List getLdapSourcedRoles(String systemCode) throws Exception;

    public int[] updateGroupMembers(String systemCode, String roleName, Vector groupMembers) throws Exception;

    public String isDbRefreshReadyToRun(String systemCode) throws Exception;

    public String getLastDbRefreshStatus(String systemCode) throws Exception;

    public String getLastDbRefreshError(String systemCode) throws Exception;

    public int startDbRefresh(String systemCode) throws Exception;

    /**
     * percentChange is (added + deleted) / total members as RefreshLDAPRoles computes it, or 0 for
     * an aborted refresh.
     */
    public int finishDbRefresh(String systemCode, String status, String errorMessage,
                               long totalMemberCount, long deletedMemberCount,
                               long addedMemberCount, double percentChange,
                               long groupCount, long groupOverThresholdCount) throws Exception;

    public int updateNextDbRefreshDate(String systemCode, int days) throws Exception;

}
