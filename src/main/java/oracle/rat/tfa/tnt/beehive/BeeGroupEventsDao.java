/*
 * Records modify and delete events for groups in a provisioning-events table with one row per
 * group, reads them back, and lets a verifier set a status on an event. That status can also be
 * mirrored into an LDAP attribute on the group. storeProvisioningEvent inserts a fresh event or,
 * when the group already has one, resets it to 'modified' with a zero verified count;
 * updateVerifiedStatus then records the verifier's outcome. Each method opens and closes its own
 * database connection.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.sql.DataSource;

import oracle.rat.tfa.tnt.ldap.ConnectionProvider;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.NoDataFoundException;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.dbutils.DbUtils;

public class BeeGroupEventsDao implements iBeeGroupEventsDao {
  
  public static String QUERY_EVENTS = "select group_name, event_type, event_time, verifier_status, verified_count, event_source from beegroup_provisioning_events where group_name = ?";
  private DataSource ds;
  private JdbcQuery query;
  private static String UPDATE_STATUS_NO_COUNT = "update beegroup_provisioning_events set verifier_status = ? where group_name = ?";
  private static String UPDATE_STATUS_AND_COUNT = "update beegroup_provisioning_events set verifier_status = ?, verified_count = verified_count + 1 where group_name = ?";
  private static String INSERT_EVENT = "insert into beegroup_provisioning_events (group_name, event_type, event_time, verifier_status, verified_count, event_source) values (?,?,sysdate,'modified',0,?)";
  private static String UPDATE_EVENT = "update beegroup_provisioning_events set event_type = ?, verified_count = 0, event_time = sysdate, verifier_status = 'modified', event_source = ? where group_name = ?";
  
  /**
   * Event type codes accepted by storeProvisioningEvent; any other value is stored as MODIFY.
   */
  public static final int MODIFY_EVENT = 0;
  public static final int DELETE_EVENT = 1;

  
  public BeeGroupEventsDao() {
    super();
  }
  
  public void setDataSource(DataSource dataSource) {
    this.ds = dataSource;
  }
  
  public List getGroupEventByName(String groupName)  throws Exception {
   query = new JdbcQuery();
   return query.query(ds.getConnection(), QUERY_EVENTS, new String[]{groupName}, "Query BeeGroup Provisioning Events", new BeeGroupEventResultSetMapper(), false);
  }
  
  public void updateVerifiedStatus(ConnectionProvider cp, Properties props, String prefix, String groupName, String status, String resultAttr, boolean incrementCount) throws Exception {
      Connection conn = null;
      PreparedStatement ps = null;
      DirContext ctx = null;

      // Status must pass StringUtils.hasValue and be at most 40 characters; the check runs before
      // any connection is opened.
      if (!StringUtils.hasValue(status) || status.length() > 40) {        
          throw new IllegalArgumentException("Unable to update verified status, it must have a value and that value must not be more than 40 characters in length: value: " + status);
      }

      try {
          conn = ds.getConnection();          
          if (incrementCount) {
              ps = conn.prepareStatement(UPDATE_STATUS_AND_COUNT);
          } else {
              ps = conn.prepareStatement(UPDATE_STATUS_NO_COUNT);
          }
          
          ps.setString(1, status);
          // Rows are matched on the lowercased name, while the LDAP update below uses groupName as
          // given as the entry name.
          ps.setString(2, groupName.toLowerCase());
          
          int count = ps.executeUpdate();
          
          // Zero updated rows means no event exists for the group; throwing here skips the commit
          // and the directory update.
          if (count == 0) {
              throw new NoDataFoundException("Beegroup: " + groupName + " isn't in the provisioning events table as expected");                
          }           
          // The database change is committed before the directory is touched, so a failure in the
          // LDAP step leaves the new status stored.
          conn.commit();
          
          if (StringUtils.hasValue(resultAttr)) {          
              // The directory connection is requested with the key prefix + ".ldap" and the
              // supplied properties.
              LDAPConnection ldapConn = LDAPConnection.getOpenConnection(prefix + ".ldap", props);
              ctx = ldapConn.getDirContext();
              ModificationItem[] modItems = new ModificationItem[1];
              BasicAttribute attr = new BasicAttribute(resultAttr, status);
              // REPLACE_ATTRIBUTE sets resultAttr to exactly the status value, replacing any
              // values it had.
              modItems[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,attr);
              try {
                ctx.modifyAttributes(groupName,modItems);
              } finally {
                ctx.close();  
              }
          }
           
          
      } finally {
          DbUtils.closeQuietly(ps);
          DbUtils.closeQuietly(conn);          
      }   
  }
  
  public void storeProvisioningEvent(String groupName, int eventType, String eventSource) throws Exception {
      
    String eventTypeStr = null;
    switch (eventType) {
      case MODIFY_EVENT: eventTypeStr = "MODIFY";
        break;
      case DELETE_EVENT: eventTypeStr = "DELETE";
        break;
      default: eventTypeStr = "MODIFY";
    }
    
    PreparedStatement ps = null;
    Connection conn = null;

    try {
      conn = ds.getConnection();
      ps = executePreparedStatement(INSERT_EVENT, groupName.toLowerCase(), eventTypeStr, eventSource, conn, ps);
    } catch (java.sql.SQLException e) {
      // The UPDATE binds type, source, then name, unlike the INSERT's name, type, source; it
      // resets the verified count to 0 and the status to 'modified'.
      if (e.getErrorCode() == 1) {
        // found unique constraint violation, that means that
        // we already had an event for this group which means 
        // we would want to update that event
        ps = executePreparedStatement(UPDATE_EVENT, eventTypeStr, eventSource, groupName.toLowerCase(), conn, ps);   
      } else {
        // Any other SQL error propagates after the finally block closes the connection.
        throw e;  
      }

    } finally {
      // A statement whose execute or commit failed was already closed by executePreparedStatement,
      // so only the last successful one is closed here.
      DbUtils.closeQuietly(ps);
      DbUtils.closeQuietly(conn);      
    }
    
  }

    /**
     * Binds the three strings to positions 1 to 3 in the order given, then
     * executes and commits. Returns the new statement so the caller can close it; when executing
     * or committing fails, it is closed here. The incoming ps is overwritten.
     */
    private PreparedStatement executePreparedStatement(String sql, String first, String second, String third, Connection conn, PreparedStatement ps) throws SQLException {
        ps = conn.prepareStatement(sql);
      
        try {
          ps.setString(1, first);
          ps.setString(2, second);
          ps.setString(3, third);
      
          ps.executeUpdate();
          
          conn.commit();
        } catch (SQLException e) {
          DbUtils.closeQuietly(ps);
          throw e;
        }
        return ps;
    }
}
