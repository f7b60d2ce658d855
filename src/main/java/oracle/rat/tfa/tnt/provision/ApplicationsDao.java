/*
 * Reads and writes provisioning tables over JDBC, scoped by system code. Applications and their
 * roles become menu items, modules and roles become a Security object, role membership is replaced
 * or edited, and the refresh bookkeeping in tnt_systems is started, finished and rescheduled. SQL
 * text sits in static fields filled by the static block. setDataSource must be called first,
 * because every method takes its connection from the stored DataSource. Read methods give a fresh
 * JdbcQuery, kept in the shared query field, a connection, parameters and a row mapper; write
 * methods prepare statements themselves, commit, and close the statement and connection in
 * finally.
 */
package oracle.rat.tfa.tnt.provision;

import framework.Member;
import framework.Menu;
import framework.MenuItem;
import framework.Module;
import framework.Role;
import framework.Security;
import framework.ldap.LDAPGroupMember;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.SimpleStringResultSetMapper;
import oracle.rat.tfa.tnt.util.StringResultSetMapper;
import oracle.rat.tfa.tnt.util.StringUtils;
import oracle.rat.tfa.tnt.util.iResultSetMapper;

import org.apache.commons.dbutils.DbUtils;

/**
 * Data access object to security and other provisioned information.
 **/

public class ApplicationsDao implements iApplicationsDao {

    static {

        // The column order here is the order ApplicationsResultSetMapper reads by position; only
        // enabled, non-stand-alone applications are listed, sorted by menu_order.
        QUERY_APPLICATIONS =
            "select application_code, application_id, application_type, " +
            "menu_prompt, note from tnt_applications " +
            "where enabled = 'Y' and stand_alone = 'N' and system_code = ? " +
            "order by menu_order";

        // Only role names are selected, and getApplicationRoles reads them as plain strings in
        // role_name order.
        QUERY_APPLICATION_ROLES =
            "select role_name from tnt_application_roles where system_code = ? and application_code = ? " +
            "order by role_name";

        // All three role queries share this four-column layout, so RolesResultSetMapper can map
        // any of them.
        QUERY_ROLES =
            "select role_name, source, description, ldap_refreshed_datetime from tnt_roles where system_code = ? order by role_name";

        QUERY_ROLE_BY_NAME =
            "select role_name, source, description, ldap_refreshed_datetime from tnt_roles where system_code = ? and role_name = ?";

        // The second parameter is a LIKE pattern; getRoles(systemCode, prefix) builds it by
        // appending "%".
        QUERY_ROLE_BY_WILDCARD =
            "select role_name, source, description, ldap_refreshed_datetime from tnt_roles where system_code = ? and role_name like ? order by role_name";

        QUERY_LDAP_ROLES =
            "select role_name, source, description, ldap_refreshed_datetime from tnt_roles where system_code = ? and source = 'ldap' order by role_name";

        QUERY_ROLE_MEMBERS =
            "select user_name from tnt_role_users where system_code = ? and role_name = ? order by user_name";

        QUERY_MODULES =
            "select distinct module_name from tnt_application_modules where system_code = ? order by module_name";

        // Returns the roles of every application that lists the named module; no distinct is
        // applied, so a role repeats once per matching application row.
        QUERY_MODULE_ROLES =
            "select role_name from tnt_application_roles roles, tnt_application_modules modules " +
            "where roles.system_code = ? and modules.system_code = roles.system_code and " +
            "modules.application_code = roles.application_code and modules.module_name = ? " +
            "order by role_name";


        // The refresh time comes from Oracle's sysdate, the database clock rather than the JVM's.
        UPDATE_ROLE_REFRESH =
            "update tnt_roles set ldap_refreshed_datetime = sysdate where system_code = ? and role_name = ?";

        // Removes every member of one role; updateGroupMembers runs it before re-inserting the
        // current members.
        DELETE_ROLE_USERS =
            "delete tnt_role_users where system_code = ? and role_name = ?";

        INSERT_ROLE_USER =
            "insert into tnt_role_users (system_code, role_name, user_name, sub_group) values (?, ?, ?, ?)";

        DELETE_ROLE_USER =
            "delete tnt_role_users where system_code = ? and role_name = ? and user_name = ?";

        INSERT_ROLE =
            "insert into tnt_roles (system_code, role_name, source, description) values (?, ?, ?, ?)";

        UPDATE_ROLE =
            "update tnt_roles set source = ?, description = ? where system_code = ? and role_name = ?";

        DELETE_ROLE =
            "delete tnt_roles where system_code = ? and role_name = ?";

        // Returns the last finish time only when the next scheduled refresh has passed; a null
        // next date is read as yesterday, so a system with no schedule counts as ready.
        REFRESH_READY =
            "select to_char(last_dbrefresh_finish_datetime) from tnt_systems where nvl(next_dbrefresh_datetime,(sysdate - 1)) < sysdate and system_code = ?";

        REFRESH_STATUS =
            "select last_dbrefresh_status from tnt_systems where system_code = ?";

        REFRESH_ERROR =
            "select last_dbrefresh_error from tnt_systems where system_code = ?";

        QUERY_SYSTEM =
            "select system_code, description, next_dbrefresh_datetime, " +
            "last_dbrefresh_start_datetime, last_dbrefresh_finish_datetime, " +
            "last_dbrefresh_status, last_dbrefresh_error, last_dbrefresh_total_members, " +
            "last_dbrefresh_deleted_members, last_dbrefresh_added_members, last_dbrefresh_percent_change, " +
            "last_dbrefresh_group_count, last_dbrefresh_grp_over_thresh from tnt_systems where system_code = ?";

        // Marks a run as 'processing', clears the finish time and error, and zeroes the six
        // counters so a running refresh does not show the previous run's figures.
        START_REFRESH =
            "update tnt_systems set last_dbrefresh_start_datetime = sysdate, " +
            "last_dbrefresh_finish_datetime = null, last_dbrefresh_status = 'processing', " +
            "last_dbrefresh_error = null, last_dbrefresh_total_members = 0, " +
            "last_dbrefresh_deleted_members = 0, last_dbrefresh_added_members = 0, " +
            "last_dbrefresh_percent_change = 0, last_dbrefresh_group_count = 0, " +
            "last_dbrefresh_grp_over_thresh = 0 where system_code = ?";

        // Placeholders: status, error, then six statistics, with system_code last at index 9;
        // finishDbRefresh binds them in that order.
        FINISH_REFRESH =
            "update tnt_systems set last_dbrefresh_finish_datetime = sysdate, " +
            "last_dbrefresh_status = ?, last_dbrefresh_error = ?, " +
            "last_dbrefresh_total_members = ?, last_dbrefresh_deleted_members = ?, " +
            "last_dbrefresh_added_members = ?, last_dbrefresh_percent_change = ?, " +
            "last_dbrefresh_group_count = ?, last_dbrefresh_grp_over_thresh = ? " +
            "where system_code = ?";

        // Oracle date plus a number adds that many days, so 7 schedules the next run one week from
        // now.
        UPDATE_NEXT_REFRESH =
            "update tnt_systems set next_dbrefresh_datetime = (sysdate + ?) where system_code = ?";
    }

    /**
     * Static initializers and field declarations run in textual order; these fields have no
     * initializers, so they keep the block's values, but adding one, even "= null", would
     * overwrite them after the block runs.
     */
    public static String QUERY_APPLICATIONS;

    public static String QUERY_APPLICATION_ROLES;

    public static String QUERY_ROLES;

    public static String QUERY_ROLE_BY_NAME;

    public static String QUERY_ROLE_BY_WILDCARD;

    public static String QUERY_LDAP_ROLES;

    public static String QUERY_ROLE_MEMBERS;

    public static String QUERY_MODULES;

    public static String QUERY_MODULE_ROLES;

    public static String UPDATE_ROLE_REFRESH;

    public static String DELETE_ROLE_USERS;

    public static String INSERT_ROLE_USER;

    public static String DELETE_ROLE_USER;

    public static String INSERT_ROLE;

    public static String UPDATE_ROLE;

    public static String DELETE_ROLE;

    public static String REFRESH_READY;

    public static String REFRESH_STATUS;

    public static String REFRESH_ERROR;

    public static String QUERY_SYSTEM;

    public static String START_REFRESH;

    public static String FINISH_REFRESH;

    public static String UPDATE_NEXT_REFRESH;

    /**
     * Replaced by a fresh JdbcQuery in each read method; runRolesQuery uses it without assigning
     * it, so its callers set it first.
     */
    private JdbcQuery query;

    /**
     * Null until setDataSource is called, so any method called before that throws
     * NullPointerException.
     */
    private DataSource ds;

    public void setDataSource(DataSource ds) {

        this.ds = ds;

    }

    /**
     * Loads list of menu items for active applications
     * that match the indicated system code.
     */
    public List getActiveApplications(String systemCode) 
	throws Exception {

        // ApplicationsResultSetMapper turns each row into an Application, which deriveMenuItems
        // later casts.
        query = new JdbcQuery();

        List rows =
          query.query(ds.getConnection(),
                      QUERY_APPLICATIONS,
                      new String[] {systemCode},
                      "Query provisioned applications",
                      new ApplicationsResultSetMapper(),
                      false);

        return rows;

    }

    /**
     * Loads all roles associated with the indicated application that
     * match the indicated system code.
     */
    public List getApplicationRoles(String systemCode,
                                    String applicationCode) 
	throws Exception {

        query = new JdbcQuery();

        List rows =
          query.query(ds.getConnection(),
                      QUERY_APPLICATION_ROLES,
                      new String[] {systemCode, applicationCode},
                      "Query provisioned application roles",
                      new SimpleStringResultSetMapper(),
                      false);

        return rows;

    }

    /**
     * Loads menu from active applications that match the indicated
     * system code.
     */
    public Menu getActiveMenu(String systemCode, String menuName, String menuSummary) 
	throws Exception {

        Menu menu = new Menu();

        menu.setName(menuName);

        menu.setSummary(menuSummary);

        // Each active application adds its own roles query, so a menu of n applications costs n+1
        // queries.
        menu.setItems(deriveMenuItems
                      (systemCode,
		       getActiveApplications(systemCode)));

        return menu;

    }

    /**
     * Derives menu item from the indicated system code and list of active applications.
     */
    private MenuItem[] deriveMenuItems(String systemCode, List applications) 
	throws Exception {

        // Items keep the order of the applications query, which is menu_order.
        MenuItem[] menuItems = new MenuItem[applications.size()];

        for (int i = 0; i < menuItems.length; i++) {

            Application application = (Application)applications.get(i);

            // The application's roles are passed as one "~"-joined string.
            menuItems[i] =
                new MenuItem(application.getId(),
                             application.getMenuPrompt(),
                             application.getType(),
                             concatenateRoles(systemCode,application.getCode()));
        }

        return menuItems;

    }

    /**
     * Loads all roles associated with the indicated application that
     * match the indicated system code and concatenates these roles
     * to the buffer.
     */
    private String concatenateRoles(String systemCode, String applicationCode) 
	throws Exception {

        StringBuffer sb = new StringBuffer();

        List roles = getApplicationRoles(systemCode, applicationCode);

        // Roles admin and viewer give "admin~viewer"; an application without roles gets "".
        for (int i = 0; i < roles.size(); i++) {

            // separate roles by delimiter

            if (i != 0)
                sb.append("~");

            // append role

            sb.append(roles.get(i));

        }

        return sb.toString();

    }

    /**
     * Loads list of security roles
     * that match the indicated system code and that have
     * an LDAP source.
     */
    public List getLdapSourcedRoles(String systemCode) 
	throws Exception {

        // Must be assigned here because runRolesQuery uses the field without setting it.
        query = new JdbcQuery();

        return runRolesQuery(systemCode,QUERY_LDAP_ROLES);

    }
    
    /**
     * Loads list of security roles that match the indicated system code.
     */
    public List getRoles(String systemCode) throws Exception {

        query = new JdbcQuery();

        return runRolesQuery(systemCode, QUERY_ROLES);

    }

    private List runRolesQuery(String systemCode, String query_roles) 
	throws Exception {

        // Members are loaded one role at a time after the role list is complete; each
        // getRoleMembers call replaces the query field, which does not change the list already
        // fetched.
        List listRoles =
          query.query(ds.getConnection(),
                      query_roles,
                      new String[] {systemCode},
                      "Query security roles",
                      new RolesResultSetMapper(),
                      false);

        Iterator iterator = listRoles.iterator();

        while (iterator.hasNext()) {

            // get role

            Role role = (Role)iterator.next();

            // get members of role

            List members = getRoleMembers(systemCode, role.getName());

            Iterator memberIterator = members.iterator();

            while (memberIterator.hasNext()) {

                // get email of member

                String email = (String)memberIterator.next();

                // instantiate member and set email

                Member member = new Member();

                // The user_name column is stored as the member's email, and nothing else on the
                // member is set.
                member.setEmail(email);

                // add member to role

                role.addMember(member);

            }

        }

        return listRoles;

    }

    /**
     * Loads list of security modules
     * that match the indicated system code.
     */
    public List getModules(String systemCode) 
	throws Exception {

        query = new JdbcQuery();

        // get list of modules

        List listModules =
          query.query(ds.getConnection(),
                      QUERY_MODULES,
                      new String[] {systemCode},
                      "Query modules",
                      new StringResultSetMapper(),
                      false);

        // for each module, get list of roles
        // note: list includes module names

        ArrayList modules = new ArrayList();

        Iterator iterator = listModules.iterator();

        while (iterator.hasNext()) {

            // create module and set name

            Module module = new Module();

            // StringResultSetMapper gives each row as an ArrayList of column values, so element 0
            // is module_name, the only selected column.
            module.setName((String)((ArrayList)iterator.next()).get(0));

            // set roles

            module.setRoles(getModuleRoles(systemCode, module.getName()));

            // store module

            modules.add(module);

        }

        return modules;

    }

    /**
     * Loads list of roles associated with the indicated module that
     * match the indicated system code.
     */
    public String getModuleRoles(String systemCode, String moduleName) 
	throws Exception {

        // Produces the same "~"-joined form as concatenateRoles, e.g. "admin~viewer", or "" when
        // the module has no roles.
        StringBuffer rolesBuffer = new StringBuffer();

        query = new JdbcQuery();

        List listRoles =
          query.query(ds.getConnection(),
                      QUERY_MODULE_ROLES,
                      new String[] {systemCode, moduleName},
                      "Query module roles",
                      new StringResultSetMapper(),
                      false);

        Iterator iterator = listRoles.iterator();

        // Only tells whether a delimiter is needed before the next role.
        int i = 0;

        while (iterator.hasNext()) {

            // separate roles by delimiter

            if (i > 0)
                rolesBuffer.append("~");

            // append role

            rolesBuffer.append
                ((String)(
                 (ArrayList)iterator.next()).get(0));

            i++;

        }

        return rolesBuffer.toString();

    }

    /**
     * Loads security information into an object and returns it that
     * matches the indicated system code.
     */
    public Security getSecurity(String systemCode) 
	throws Exception {

        // Modules are added before roles, and each role already carries the members that
        // runRolesQuery filled in.
        Security security = new Security();

        // get modules

        List modules = getModules(systemCode);

        Iterator iterator = modules.iterator();

        while (iterator.hasNext())
            security.addModule((Module)iterator.next());

        // get roles

        List roles = getRoles(systemCode);

        iterator = roles.iterator();

        while (iterator.hasNext())
            security.addRole((Role)iterator.next());

        return security;

    }

    /**
     * Loads list of role members that match the indicated role name
     * and system code.
     */
    public List getRoleMembers(String systemCode, String roleName) 
	throws Exception {

        query = new JdbcQuery();

        // SimpleStringResultSetMapper yields one string per row, which runRolesQuery casts to
        // String.
        List members =
          query.query(ds.getConnection(),
                      QUERY_ROLE_MEMBERS,
                      new String[] {systemCode, roleName},
                      "Query role members",
                      new SimpleStringResultSetMapper(),
                      false);

        return members;

    }

    /**
     * Updates members of the indicated role with members from the
     * indicated vector.  Before the update, all members are removed.
     */
    public int[] updateGroupMembers(String systemCode,
                                    String roleName,
                                    Vector groupMembers) 
	throws Exception {

        PreparedStatement ps = null;

        Connection conn = null;
        int roleUpdateCount = -1;
        int deleteCount = -1;
        int insertCount = 0;
        try {

            // One connection carries the refresh stamp, the delete and all inserts; commit runs
            // only after the last insert, and any exception skips it while finally still closes
            // the statement and connection.
            conn = ds.getConnection();

            // update role(s) so that they indicate that they've
            // been refreshed

            ps = conn.prepareStatement(UPDATE_ROLE_REFRESH);

            ps.setString(1,systemCode);
            
            ps.setString(2,roleName);
            
            roleUpdateCount = ps.executeUpdate();

            DbUtils.closeQuietly(ps);

            // remove existing role members

            ps = conn.prepareStatement(DELETE_ROLE_USERS);

            ps.setString(1,systemCode);
            
            ps.setString(2,roleName);
            
            deleteCount = ps.executeUpdate();

            // add group members

            for (int i = 0; i < groupMembers.size(); i++) {
                
                LDAPGroupMember groupMember =
		    (LDAPGroupMember)groupMembers.get(i);
                
                String email = groupMember.getEmail().toLowerCase();

                String group = groupMember.getGroup();

                // The group is lowercased only when it has a value; otherwise it is bound
                // unchanged, possibly null.
                if ( StringUtils.hasValue(group) ) {
                    group = group.toLowerCase();
                }

                // Closes the previous statement, the delete on the first pass and the prior insert
                // after that, before preparing a new insert, so only one statement stays open.
                DbUtils.closeQuietly(ps);
                
                ps = conn.prepareStatement(INSERT_ROLE_USER);

                // system code
                
                ps.setString(1,systemCode);
                
                // role
                
                ps.setString(2,roleName);
                
                // add member
                
                ps.setString(3,email);

                // add group

                ps.setString(4,group);
                
                // Sums the executeUpdate results; an empty vector leaves this at 0 while the
                // delete above has still cleared the role.
                insertCount += ps.executeUpdate();
		
            }
	  
	  conn.commit();
        }
        finally {

	    DbUtils.closeQuietly(ps);
	    DbUtils.closeQuietly(conn);

        }

	// Result slots: [0] rows stamped by the refresh update, [1] members deleted, [2] members
	// inserted; a role with 5 old and 3 new members gives {1, 5, 3}.
	int[] results = new int[3];

	results[0] = roleUpdateCount;
	results[1] = deleteCount;
	results[2] = insertCount;

        return results;

    }

    /**
     * On success, returns date of last refresh.
     */
    public String isDbRefreshReadyToRun(String systemCode) 
	throws Exception {

        // The value is the to_char text of the last finish time, selected only when
        // REFRESH_READY's schedule test passes.
        query = new JdbcQuery();

        String lastRefreshDateString =
            query.querySingleValue(ds.getConnection(),
                                   REFRESH_READY,
                                   new String[] {systemCode},
                                   "Query db refresh date");

        return lastRefreshDateString;

    }

    /**
     * Reads last_dbrefresh_status, which startDbRefresh sets to 'processing' and finishDbRefresh
     * overwrites with the caller's status.
     */
    public String getLastDbRefreshStatus(String systemCode) 
	throws Exception {

        query = new JdbcQuery();

        String lastDbRefreshStatus =
            query.querySingleValue(ds.getConnection(),
                                   REFRESH_STATUS,
                                   new String[] {systemCode},
                                   "Query db refresh status");
        return lastDbRefreshStatus;

    }

    /**
     * startDbRefresh clears this column to null and finishDbRefresh writes the caller's error
     * message into it.
     */
    public String getLastDbRefreshError(String systemCode) 
	throws Exception {

        query = new JdbcQuery();

        String lastDbRefreshError =
            query.querySingleValue(ds.getConnection(),
                                   REFRESH_ERROR,
                                   new String[] {systemCode},
                                   "Query db refresh error");
        return lastDbRefreshError;

    }

    public int startDbRefresh(String systemCode) 
	throws Exception {

        PreparedStatement ps = null;

        Connection conn = null;

	int updateCount = -1;
        try {

	    conn = ds.getConnection();

	    ps = conn.prepareStatement(START_REFRESH);
	    
	    ps.setString(1,systemCode);
	    
	    // The count is the number of tnt_systems rows with this code, so 0 means the system code
	    // matched nothing.
	    updateCount = ps.executeUpdate();
	    
	    conn.commit();
        }
        finally {
	    
	    DbUtils.closeQuietly(ps);
	    DbUtils.closeQuietly(conn);

        }

	return updateCount;

    }

    public int finishDbRefresh(String systemCode, 
			       String status, 
			       String errorMessage, 
			       long totalMemberCount, 
			       long deletedMemberCount, 
			       long addedMemberCount, 
			       double percentChange, 
			       long groupCount, 
			       long groupOverThresholdCount)
	throws Exception {

	PreparedStatement ps = null;

        Connection conn = null;

	int updateCount = -1;
        try {

	    conn = ds.getConnection();

	    ps = conn.prepareStatement(FINISH_REFRESH);
	    
	    ps.setString(1,status);
	    
	    ps.setString(2,errorMessage);

	    ps.setLong(3,totalMemberCount);

	    ps.setLong(4,deletedMemberCount);

	    ps.setLong(5,addedMemberCount);

	    // percentChange is the only statistic bound as a double; the others are longs.
	    ps.setDouble(6,percentChange);

	    ps.setLong(7,groupCount);

	    ps.setLong(8,groupOverThresholdCount);

	    ps.setString(9,systemCode);
	    
	    updateCount = ps.executeUpdate();
	    
	    conn.commit();
        }
        finally {
	    
	    DbUtils.closeQuietly(ps);
	    DbUtils.closeQuietly(conn);

        }

	return updateCount;

    }

    /**
     * Load results of query about the indicated system.
     */
    public List getSystem(String systemCode) 
	throws Exception {

        query = new JdbcQuery();

        // SystemResultSetMapper receives the thirteen columns of QUERY_SYSTEM in their select
        // order.
        List rows =
          query.query(ds.getConnection(),
                      QUERY_SYSTEM,
                      new String[] {systemCode},
                      "Query System",
		      new SystemResultSetMapper(),
                      false);

        return rows;
    }

    public int updateNextDbRefreshDate(String systemCode, int days) 
	throws Exception {

        PreparedStatement ps = null;

        Connection conn = null;

	int updateCount = -1;
        try {

	    conn = ds.getConnection();

	    ps = conn.prepareStatement(UPDATE_NEXT_REFRESH);
	    
	    // days binds first because its placeholder comes before system_code in
	    // UPDATE_NEXT_REFRESH.
	    ps.setInt(1,days);

	    ps.setString(2,systemCode);
	    
	    updateCount = ps.executeUpdate();
	    
	    conn.commit();
        }
        finally {
	    
	    DbUtils.closeQuietly(ps);
	    DbUtils.closeQuietly(conn);

        }

	return updateCount;

    }

    /**
     * Loads list of security roles that match the indicated
     * role name and system code.
     */
    public List getRole(String systemCode, String roleName) 
	throws Exception {

	// The list is empty when no role has that name, and roles from this path carry no members,
	// unlike getRoles(systemCode).
	return(getRolesWithNamedQuery(systemCode,roleName,QUERY_ROLE_BY_NAME));

    }

    /**
     * Loads list of security roles that match the indicated 
     * system code and role name using the indicated query.
     */
    private List getRolesWithNamedQuery(String systemCode, String roleName,
					String namedQuery) 
	throws SQLException {

        PreparedStatement ps = null;

        // Taken before the try block, so a failing getConnection leaves nothing to close; once
        // obtained, the connection is closed in finally along with the statement and result set.
        Connection conn = ds.getConnection();

        ResultSet rs = null;

        ArrayList list = new ArrayList();

        // Both named queries select the same four columns, so one mapper fits both; rowNum counts
        // up from 0.
        iResultSetMapper mapper = new RolesResultSetMapper();

        try {

            ps = conn.prepareStatement(namedQuery);
              
            // system code

            ps.setString(1,systemCode);

	    // role name

            ps.setString(2,roleName);
              
	    rs = ps.executeQuery();

            int rowNum = 0;

            while (rs.next())  {

                list.add(mapper.mapRow(rs,rowNum++));

            }

        }
        finally {

            DbUtils.closeQuietly(rs);

            DbUtils.closeQuietly(ps);

            DbUtils.closeQuietly(conn);

        }

        return list;

    }

    /**
     * Loads list of security roles that match the indicated portion
     * of the role name and system code.  The search is 
     * leftanchored on the role name prefix.
     */
    public List getRoles(String systemCode, String roleNamePrefix)
	throws Exception {

	// Prefix "dba" becomes "dba%", matching "dba" and "dba_admin"; "_" or "%" inside the prefix
	// also act as LIKE wildcards, and a null prefix becomes "null%".
	return(getRolesWithNamedQuery(systemCode,roleNamePrefix+"%",
				      QUERY_ROLE_BY_WILDCARD));

    }

    /**
     * Adds role to the indicated system code.
     */
    public int addRole(String systemCode, 
		       String roleName,
		       String source,
		       String description) 
	throws Exception {

        PreparedStatement ps = null;

	int updateCount = -1;

        Connection conn = ds.getConnection();

        try {

            // Binds follow INSERT_ROLE's column order; ldap_refreshed_datetime is not written, and
            // the single insert is committed on its own.
            ps = conn.prepareStatement(INSERT_ROLE);
              
            // add role to the indicated system code

            ps.setString(1,systemCode);

            ps.setString(2,roleName);

            ps.setString(3,source);

            ps.setString(4,description);

	    updateCount = ps.executeUpdate();
              
	    conn.commit();

        }
        finally {

            DbUtils.closeQuietly(ps);

            DbUtils.closeQuietly(conn);

        }

	return(updateCount);

    }

    /**
     * Updates role in the indicated system code with the indicated
     * source and description.  Role name cannot be modified.
     */
    public int updateRole(String systemCode, 
			  String roleName,
			  String source, 
			  String description) 
	throws Exception {

        PreparedStatement ps = null;

	int updateCount = -1;

        Connection conn = ds.getConnection();

        try {

            // UPDATE_ROLE lists the new values before the keys, so source and description bind at
            // 1 and 2 and the keys at 3 and 4.
            ps = conn.prepareStatement(UPDATE_ROLE);
              
            ps.setString(1,source);

            ps.setString(2,description);

            ps.setString(3,systemCode);

            ps.setString(4,roleName);

	    updateCount = ps.executeUpdate();

	    conn.commit();

        }
        finally {

            DbUtils.closeQuietly(ps);

            DbUtils.closeQuietly(conn);

        }

	return(updateCount);

    }

    /**
     * Deletes the indicated role from the indicated system code.
     */
    public int deleteRole(String systemCode, String roleName)
	throws Exception {

        PreparedStatement ps = null;

	int updateCount = -1;

        Connection conn = ds.getConnection();

        try {

            // Only the tnt_roles row is removed; this statement leaves the role's rows in
            // tnt_role_users as they are.
            ps = conn.prepareStatement(DELETE_ROLE);
              
            ps.setString(1,systemCode);

            ps.setString(2,roleName);

	    updateCount = ps.executeUpdate();

	    conn.commit();

        }
        finally {

            DbUtils.closeQuietly(ps);

            DbUtils.closeQuietly(conn);

        }

	return(updateCount);

    }

    /**
     * Adds a member to the indicated role within the indicated
     * system code.
     */
    public int addRoleMember(String systemCode, String roleName, String email)
	throws Exception {

	// The flag must match the statement: true pairs with the four-placeholder insert, false with
	// the three-placeholder delete.
	return(processRoleUserDML(systemCode,roleName,email,true,INSERT_ROLE_USER));

    }

    /**
     * Deletes a member from the indicated role within the indicated
     * system code.
     */
    public int deleteRoleMember(String systemCode, String roleName, String email)
	throws Exception {

	return(processRoleUserDML(systemCode,roleName,email,false,DELETE_ROLE_USER));

    }

    /**
     * Adds or deletes a member from the indicated role within the indicated
     * system code.  The indicator sets the operation to perform.
     */
    private int processRoleUserDML(String systemCode, 
				   String roleName, 
				   String email,
				   boolean add,
				   String namedQuery) 
	throws SQLException {

        PreparedStatement ps = null;

	int updateCount = -1;

        Connection conn = ds.getConnection();

        try {

            ps = conn.prepareStatement(namedQuery);

            ps.setString(1,systemCode);

            ps.setString(2,roleName);

            ps.setString(3,email);

	    // only add needs sub group

	    if ( add ) {
		// Members added one at a time get a null sub_group, unlike updateGroupMembers, which fills
		// it from the member's group.
		ps.setString(4,null);
	    }

	    // A delete of a user who is not a member returns 0 and still commits.
	    updateCount = ps.executeUpdate();

	    conn.commit();

        }
        finally {

            DbUtils.closeQuietly(ps);

            DbUtils.closeQuietly(conn);

        }

	return(updateCount);

    }

}
