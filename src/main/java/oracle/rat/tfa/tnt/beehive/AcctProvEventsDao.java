/*
 * Reads and writes account provisioning events and their related group DNs in the database. Each
 * write method opens a connection from the data source and prepares one statement into the conn
 * and stmt fields. It then binds parameters, executes and commits through executeUpdate, and
 * releases both in a finally block via closeQuietly. Events are inserted as pending and move
 * through comment updates to completion, after which rename events open a separate alias-removal
 * phase with its own status, count, comment and time columns. Reads delegate to JdbcQuery with a
 * row mapper.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.SimpleStringResultSetMapper;

import org.apache.commons.dbutils.DbUtils;

public class AcctProvEventsDao implements  iAcctProvEventsDao {

  /**
   * Hold the connection and statement of the write in progress: prepareStatement sets both,
   * executeUpdate uses them and closeQuietly releases them, so every write must end in
   * closeQuietly.
   */
  private DataSource ds;
  private JdbcQuery query;
  private Connection conn;
  private PreparedStatement stmt;
  
  /**
   * Selects the 19 columns in the positions AccountProvisioningEventResultSetMapper reads them.
   */
  public static String QUERY_EVENTS = "select event_id, email, event_time, event_type, event_source, account_type, " + 
          "post_processing_status, post_processing_count, old_email, account_eid, " + 
          "post_processing_time, post_processing_comment, remove_alias_comment, remove_alias_status, " + 
          "remove_alias_count, remove_alias_time, base_dn, old_base_dn, alias_expiry_time from account_provisioning_events where event_id = ?";
  
  private static String QUERY_RELATED_GROUPS = "select group_dn from account_prov_related_groups where event_id = ?";
  
  /**
   * currval is the sequence value last drawn with nextval in the same database session, so this
   * insert must run on the connection that just inserted the rename event.
   */
  private static String INSERT_RELATED_GROUP = "insert into account_prov_related_groups " + 
                                               "(event_id, group_dn) values (acct_provisioning_events_seq.currval, ?)";
  
  /**
   * New events start as 'pending' with both counts at 0 and event_time from the database clock;
   * the placeholders take email, event source and account type in that order.
   */
  private static String INSERT_CREATE_EVENT = "insert into account_provisioning_events (event_id, " + 
                                              "email, event_time, event_type, event_source, account_type, post_processing_status, " + 
                                              "post_processing_count, remove_alias_count) values (acct_provisioning_events_seq.nextval, ?, " +
                                              "    sysdate,    'create',   ?,            ?,            'pending', 0, 0)";
  
  private static String INSERT_DISABLE_EVENT = "insert into account_provisioning_events (event_id, " + 
                  "email, event_time, event_type, event_source, account_type, post_processing_status, " +
                  "post_processing_count, remove_alias_count, base_dn) values (acct_provisioning_events_seq.nextval, ?, " +
                  "    sysdate,    'disable',   ?,            ?,            'pending', 0, 0, ?)";
  
  /**
   * Rename events are stored with account type 'base'; the placeholders are email, source, old
   * email, account EID, base DN and old base DN.
   */
  private static String INSERT_RENAME_EVENT = "insert into account_provisioning_events (event_id, " + 
                  "email, event_time, event_type, event_source, account_type, post_processing_status, " +
                  "post_processing_count, old_email, account_eid, remove_alias_count, base_dn, old_base_dn) " + 
                  "values (acct_provisioning_events_seq.nextval, ?, " +
                  "    sysdate,    'rename',   ?,            'base',            'pending', 0, ?, ?, 0, ?, ?)"; 
  
  /**
   * Sets both statuses to 'disabled' on every event for the address except disable events.
   */
  private static String MARK_DISABLED = "update account_provisioning_events set post_processing_status = 'disabled', remove_alias_status = 'disabled' where email = ? and event_type != 'disable'";
  
  /**
   * Each comment update adds 1 to the matching count and stamps the time, so the count tells how
   * many times a comment was written for that phase.
   */
  private static String UPDATE_COMMENT = "update account_provisioning_events set post_processing_comment = ?, post_processing_count = post_processing_count + 1, post_processing_time = sysdate where event_id = ?";
  
  private static String COMPLETE_EVENT = "update account_provisioning_events set post_processing_comment = ?, post_processing_count = post_processing_count + 1, post_processing_time = sysdate, post_processing_status = 'completed' where event_id = ?";
  
  /**
   * Completes post-processing and opens the alias-removal phase: status 'pending', count 0, and
   * expiry at sysdate plus the bound number of days.
   */
  private static String COMPLETE_RENAME_EVENT = "update account_provisioning_events " + 
             "set post_processing_comment = ?, post_processing_count = post_processing_count + 1, post_processing_time = sysdate, post_processing_status = 'completed', " +
             "remove_alias_status = 'pending', remove_alias_count = 0, alias_expiry_time = (sysdate + ?) where event_id = ?";
  
  private static String UPDATE_REMOVE_COMMENT = "update account_provisioning_events set remove_alias_comment = ?, remove_alias_count = remove_alias_count + 1, remove_alias_time = sysdate where event_id = ?";
  
  private static String COMPLETE_REMOVE_EVENT = "update account_provisioning_events set remove_alias_comment = ?, remove_alias_count = remove_alias_count + 1, remove_alias_time = sysdate, remove_alias_status = 'completed' where event_id = ?";
  
  private static String DISABLE_REMOVE_EVENT = "update account_provisioning_events set remove_alias_comment = ?, remove_alias_count = remove_alias_count + 1, remove_alias_time = sysdate, remove_alias_status = 'disabled' where event_id = ?";
  
  public AcctProvEventsDao() {
    super();
  }
  
  public void setDataSource(DataSource dataSource) {
    this.ds = dataSource;
  }
  
  /**
   * Passes a fresh connection to JdbcQuery and maps each row with
   * AccountProvisioningEventResultSetMapper, so the list holds the events matching the id.
   */
  public List getProvisioningEventById(long eventId)  throws Exception {
   query = new JdbcQuery();
   return query.query(ds.getConnection(), QUERY_EVENTS, 
     new long[]{eventId}, "Query Account Provisioning Events", new AccountProvisioningEventResultSetMapper(), false);
  }
  
  
  public List getRelatedGroupDNs(long eventId) throws Exception {
    List groupList = null;
    query = new JdbcQuery();
    groupList = query.query(ds.getConnection(), QUERY_RELATED_GROUPS, new long[]{eventId}, "Query Account Prov Related Groups", new SimpleStringResultSetMapper(), false);
    return groupList;
  }
  
  public void storeCreateProvisioningEvent(String email, String accountType, String eventSource) throws Exception {
    try {
      prepareStatement(INSERT_CREATE_EVENT);
      stmt.setString(1, email);
      stmt.setString(2, eventSource);
      stmt.setString(3, accountType);
      executeUpdate();
    } finally {
      closeQuietly();
    }
  }

  public void storeDisableProvisioningEvent(String email, String accountType, String baseDN, String eventSource) throws Exception {
    try {
      prepareStatement(INSERT_DISABLE_EVENT);
      stmt.setString(1, email);
      stmt.setString(2, eventSource);
      stmt.setString(3, accountType);
      stmt.setString(4, baseDN);
      executeUpdate();      
    } finally {
      closeQuietly();
    }
  }

  /**
   * Inserts the rename event and commits it, then inserts one related-group row per DN on the same
   * connection and commits those together; with a null list only the event row is written.
   */
  public void storeRenameProvisioningEvent(String email, String oldEmail, String baseDN, String oldBaseDN, String accountEID, String eventSource, List relatedGroupDNs) throws Exception {
    try {
      prepareStatement(INSERT_RENAME_EVENT);
      stmt.setString(1, email);
      stmt.setString(2, eventSource);
      stmt.setString(3, oldEmail);
      stmt.setString(4, accountEID);
      stmt.setString(5, baseDN);
      stmt.setString(6, oldBaseDN);
      executeUpdate();
      if (relatedGroupDNs != null) {
        // Only the statement is swapped; the connection stays open because the group rows take the
        // event id from currval in this session.
        DbUtils.closeQuietly(stmt);
        stmt = conn.prepareStatement(INSERT_RELATED_GROUP);
        for (Iterator iter = relatedGroupDNs.iterator(); iter.hasNext(); ) {
          stmt.setString(1, (String)iter.next());
          stmt.executeUpdate();
        }
        conn.commit();
      }
    } finally {
      closeQuietly();
    }  
    
  }
  
  public void markEventsDisabled(String email) throws Exception {
    try {
       prepareStatement(MARK_DISABLED);
       stmt.setString(1, email.toLowerCase());
       executeUpdate();
    } finally {
      closeQuietly();
    }
  }
            
  public void updatePostProcessingComment(long eventId, String comment) throws Exception {
    updateEventWithComment(UPDATE_COMMENT, eventId, comment);
  }

  /**
   * Shared by the four comment-writing methods; the SQL must take the comment as parameter 1 and
   * the event id as parameter 2. A null comment throws before any connection is opened.
   */
  private void updateEventWithComment(String sql, long eventId, String comment)  throws SQLException {
    // Comments are cut to 199 characters, e.g. a 250-character comment keeps its first 199, while
    // shorter ones are stored whole.
    int commentLength = comment.length();
    if (commentLength > 199) 
      commentLength = 199;

    try {
      prepareStatement(sql);
      stmt.setString(1, comment.substring(0, commentLength));
      stmt.setLong(2, eventId);
      executeUpdate();     
    } finally {
      closeQuietly();
    }    
  }   
      
  /**
   * Binds comment, days until alias expiry, then event id, matching COMPLETE_RENAME_EVENT; e.g.
   * aliasExpTime 30 sets the expiry 30 days after now. The comment is cut to 199 characters as in
   * updateEventWithComment.
   */
  public void completeRenameEvent(long eventId, String comment, int aliasExpTime) throws Exception {
    int commentLength = comment.length();
    if (commentLength > 199) 
      commentLength = 199;

    try {
      prepareStatement(COMPLETE_RENAME_EVENT);
      stmt.setString(1, comment.substring(0, commentLength));
      stmt.setInt(2, aliasExpTime);
      stmt.setLong(3, eventId);
      executeUpdate();
    } finally {
      closeQuietly();
    }    
  }
  
  public void completeEvent(long eventId, String comment) throws Exception {    
    updateEventWithComment(COMPLETE_EVENT, eventId, comment);    
  }
      
  
  public void updateRemoveAliasComment(long eventId, String comment) throws Exception {
    updateEventWithComment(UPDATE_REMOVE_COMMENT, eventId, comment); 
  }

  public void completeRemoveAliasEvent(long eventId, String comment) throws Exception {
    updateEventWithComment(COMPLETE_REMOVE_EVENT, eventId, comment);   
  }
  
  public void disableRemoveAliasEvent(long eventId, String comment) throws Exception {
    updateEventWithComment(DISABLE_REMOVE_EVENT, eventId, comment);   
  }
  
  /**
   * Opens a new connection on each call and overwrites conn and stmt, so the previous pair must
   * already have been closed.
   */
  private void prepareStatement(String sql) throws SQLException {
    conn = ds.getConnection();
    stmt = conn.prepareStatement(sql);      
  }
  
  /**
   * Commits right after the single update, so the event row of each call is committed on its own.
   */
  private void executeUpdate() throws SQLException {
    stmt.executeUpdate();
    conn.commit();      
  }
  
  private void closeQuietly() {
    DbUtils.closeQuietly(stmt);
    DbUtils.closeQuietly(conn);
  }



}
