package oracle.rat.tfa.tnt.beehive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.NoDataFoundException;
import oracle.rat.tfa.tnt.util.StringResultSetMapper;
import oracle.rat.tfa.tnt.util.StringUtils;
import oracle.rat.tfa.tnt.util.TooManyRowsException;
import oracle.rat.tfa.tnt.util.iResultSetMapper;

import org.apache.commons.dbutils.DbUtils;

/**
 * Implementation class for the QuotaRequests Dao interface.
 */
public class QuotaRequestsDao implements iQuotaRequestsDao
{
  /**
   * The order of these twenty columns is the order QuotaRequestResultSetMapper reads them. The
   * alias qr is referenced by the correlated subquery in PENDING_REQUESTS.
   */
  private static final String SELECT_COLUMN_LIST =
"select request_id " +
",requester_email " +
",manager_email, request_time " +
",request_type, request_status, previous_quota, quota_requested, workspace_name, quota_approved," +
"acknowledged_time,processed_time,request_justification " +
",acknowledge_comments, approver_email, workspace_type, final_acknowledged_time, final_acknowledge_comments, final_acknowledge_email, workspace_identifier " +
"from beehive_quota_requests qr";

  // All three ?'s are the approver email
  public static String PENDING_REQUESTS = SELECT_COLUMN_LIST +
" where (request_status = 'pending' and (" +
  "manager_email = ? " +
  " or manager_email in (select employee_email from beehive_quota_delegations qd where delegate_email = ? and qd.employee_email = qr.manager_email)" +
  ")) " +
"or (request_status = 'approved' and workspace_type = 'team' and 'quota-approvers@group.example' = (select employee_email from beehive_quota_delegations where employee_email = 'quota-approvers@group.example' and delegate_email = ?))";

  public static String QUERY_REQUEST = SELECT_COLUMN_LIST +
" where request_id = ?";

  /**
   * 'approved' counts as unprocessed here, because REQUEST_PROCESSED or REQUEST_FAILED still has
   * to move the row on. validateNoExistingUnprocessedRows relies on this list.
   */
  public static String PENDING_EMP_REQUESTS = SELECT_COLUMN_LIST +
" where (request_status = 'pending' or request_status = 'approved') " +
"and workspace_type = 'personal' " +
"and requester_email = ? " +
"order by request_time";

  /**
   * Team rows also stay open while 'approved-final'. Workspace names are compared
   * case-insensitively, so "Sales" and "sales" are the same workspace.
   */
  public static String PENDING_TEAM_REQUESTS = SELECT_COLUMN_LIST +
" where (request_status = 'pending' or request_status = 'approved' or request_status = 'approved-final') " +
"and workspace_type = 'team' " +
"and requester_email = ? " +
"and lower(workspace_name) = lower(?) " +
"order by request_time";

  public static String EMP_REQUESTS_HISTORY = SELECT_COLUMN_LIST +
" where requester_email = ? " +
"order by request_time desc";

  public static String MGR_REQUESTS_HISTORY = SELECT_COLUMN_LIST +
" where manager_email = ? " +
"order by request_time desc";

  public static String WKSP_REQUESTS_HISTORY = SELECT_COLUMN_LIST +
" where lower(workspace_name) = lower(?) " +
"order by request_time desc";

  /**
   * The request ID comes from the sequence and the request time from the database clock. Status
   * always starts as 'pending'. The nine placeholders are bound in column order.
   */
  public static String CREATE_REQUEST =
"insert into beehive_quota_requests " +
"(request_id, requester_email, manager_email, request_time, request_type, " +
 "request_status, previous_quota, quota_requested, workspace_name, " +
 "request_justification, workspace_type, workspace_identifier) " +
"values(quota_requests_seq.nextval, ?, ?, sysdate, ?, 'pending', ?, ?, ? ,? ,? ,?)";

  /**
   * The request type is fixed to 'automatic' and acknowledged_time is set at insert. That makes
   * the row look manager-acknowledged to determineQueryBasedOnPreviousManagerApproval.
   */
  public static String CREATE_APPROVED_REQUEST =
"insert into beehive_quota_requests " +
"(request_id, requester_email, manager_email, request_time, request_type, " +
 "request_status, previous_quota, quota_requested, workspace_name, " +
 "request_justification, approver_email, quota_approved, " +
 "acknowledge_comments, acknowledged_time, workspace_type, workspace_identifier) " +
"values(quota_requests_seq.nextval, ?, ?, sysdate, 'automatic', ?, ?, ?, ?, ?, ?, ?," +
"'Automatically approved by the quota request system', sysdate, ?, ?)";

  /**
   * The processed_time guard makes this return 0 once REQUEST_PROCESSED or REQUEST_FAILED has run
   * for the row.
   */
  public static String DELETE_REQUEST =
"delete beehive_quota_requests where request_id = ? and processed_time is null";

  /**
   * This touches only the first-level acknowledgement columns. The final_* columns stay NULL.
   */
  public static String APPROVE_DENY_EMP_SQL =
"update beehive_quota_requests set request_status = ?, " +
"quota_approved = ?, acknowledge_comments = ? " +
"     , approver_email = ? " +
"        , acknowledged_time = sysdate " +
"      where request_id = ?";

  /**
   * Only the final_* columns are written. The manager's approver_email and acknowledge_comments
   * from the first level are kept.
   */
  public static String APPROVE_DENY_TEAM_CSIT_FINAL_SQL =
"update beehive_quota_requests set request_status = ?, " +
"quota_approved = ?, final_acknowledge_comments = ?, final_acknowledge_email = ?, final_acknowledged_time = sysdate " +
"where request_id = ?";

  /**
   * Both levels are written in one update, with the same comments and email placed in both the
   * first-level and final columns.
   */
  public static String APPROVE_DENY_TEAM_AUTO_FINAL_SQL =
"update beehive_quota_requests set request_status = ?, " +
"quota_approved = ?, acknowledge_comments = ?" +
", final_acknowledge_comments = ?, approver_email = ?" +
", final_acknowledge_email = ?" +
", acknowledged_time = sysdate" +
", final_acknowledged_time = sysdate " +
"where request_id = ?";

  /**
   * Used when no manager acted first. approver_email is filled as well, but acknowledge_comments
   * and acknowledged_time stay NULL.
   */
  public static String APROVE_DENY_TEAM_NOMGR_CSIT_FINAL_SQL =
"update beehive_quota_requests set request_status = ?, " +
"quota_approved = ?, final_acknowledge_comments = ?, approver_email = ?, final_acknowledge_email = ?, final_acknowledged_time = sysdate " +
"where request_id = ?";

  /**
   * Setting processed_time here also stops DELETE_REQUEST from removing the row.
   */
  public static String REQUEST_PROCESSED =
"update beehive_quota_requests set request_status = 'processed', processed_time = sysdate where request_id = ?";

  public static String REQUEST_FAILED =
"update beehive_quota_requests set request_status = 'failed', processed_time = sysdate where request_id = ?";

  /**
   * The SQL has no status condition, so this updates the row whatever its current status.
   */
  public static String UPDATE_PENDING_REQUEST =
"update beehive_quota_requests set quota_requested = ?, request_justification = ? where request_id = ?";

  public static String MANAGER_DELEGATES =
"select delegate_email from beehive_quota_delegations where employee_email = ? order by delegate_email";

  public static String CREATE_DELEGATE =
"insert into beehive_quota_delegations (employee_email, delegate_email) values (?,?)";

  public static String REMOVE_DELEGATE =
"delete beehive_quota_delegations where employee_email = ? and delegate_email = ?";

  public static String CHECK_CSIT_DELEGATION =
"select delegate_email from beehive_quota_delegations where employee_email = 'quota-approvers@group.example' and delegate_email = ?";

  /**
   * These select which update approveDenyQuota runs. APPROVE_DENY_EMP_CASE also serves as the
   * switch default.
   */
  private static final int APPROVE_DENY_EMP_CASE = 0;
  private static final int APPROVE_DENY_TEAM_AUTO_FINAL_CASE = 1;
  private static final int APPROVE_DENY_TEAM_CSIT_FINAL_CASE = 2;
  private static final int APPROVE_DENY_TEAM_CSIT_FINAL_NO_MANAGER_CASE = 3;

  // Logger
  private Logger logger = Logger.getLogger("webtools.QuotaRequestsDao");

  // JDBC datasource
  private DataSource ds;

  private JdbcQuery query = new JdbcQuery( );

  /**
   * Method to set the DataSource
   * @param ds  The DataSource
   */
  public void setDataSource(final DataSource ds)
  {
    this.ds = ds;
  }

  /**
   * Method to record a request in the database as processed at the instance's current
   * time (sysdate).  No other column values are changed.
   * @param requestID The QuotaRequest ID to mark as processed
   * @return The number of rows updated
   * @throws Exception
   */
  public int requestProcessed(long requestID) throws Exception
  {
    // Returns 0 when no row has this ID.
    return processStatement(requestID, REQUEST_PROCESSED);
  }

  /**
   * Method to record a request in the database as failed at the instance's current
   * time (sysdate).  No other column values are changed.
   * @param requestID The QuotaRequest ID to mark as failed
   * @return The number of rows updated
   * @throws Exception
   */
  public int requestFailed(long requestID) throws Exception
  {
    return processStatement(requestID, REQUEST_FAILED);
  }

  /**
   * Gets the List of pending requests for a given manager email.  The List contains
   * QuotaRequest objects, with no limit on the number of returned rows.
   *
   * @param managerEmail  The manager email
   * @return The List of pending QuotaRequest records
   * @throws Exception
   */
  public List getPendingRequests(String managerEmail) throws Exception
  {
    // The same email fills all three placeholders. It matches direct manager rows, rows of
    // managers who delegated to this email, and approved team rows when this email is in the CSIT
    // delegation.
    return this.query.query(this.ds.getConnection(), PENDING_REQUESTS,
                      new String [] { managerEmail, managerEmail, managerEmail }, "Query quota requests",
                      new QuotaRequestResultSetMapper(), false);
  }

  /**
   * Determines if the specified user is a member of the CSIT approval delegation group,
   * by searching for the user in the delegate column where the employee is the CSIT approval group address.
   *
   * @param managerEmail The manager email
   * @return true if the email is found, false otherwise
   * @throws Exception
   */
  public boolean isMemberOfCSITApprovalDelegation(String managerEmail) throws Exception
  {
    // A null or empty email returns false without querying.
    if (StringUtils.hasValue(managerEmail)) {
      try {
        // The returned value is discarded; only whether a row exists matters. NoDataFoundException
        // means "not a member", and any other exception propagates.
        this.query.querySingleValue(this.ds.getConnection(), CHECK_CSIT_DELEGATION,
          new String [] { managerEmail }, "Query CSIT delegation");
        return true;
      } catch (NoDataFoundException ex) {
        return false;
      }
    }

    return false;
  }

  /**
   * Queries the specified requestID for a List of QuotaRequest objects
   * @param requestID
   * @return
   * @throws Exception
   */
  public List getRequest(long requestID) throws Exception
  {
    PreparedStatement pstmt = null;
    // The connection is acquired before the try, so a failure here leaves nothing to close.
    Connection conn = ds.getConnection();
    ResultSet result = null;
    List returnList = new ArrayList();
    iResultSetMapper mapper = new QuotaRequestResultSetMapper();

    try {
      pstmt = conn.prepareStatement(QUERY_REQUEST);
      pstmt.setLong(1, requestID);
      result = pstmt.executeQuery();

      int rowNum = 0;
      while (result.next()) {
        returnList.add(mapper.mapRow(result, rowNum++));
      }
    } finally {
      // Closing runs in reverse order of opening. closeQuietly ignores nulls and swallows close
      // errors, so one failed close does not skip the others.
      DbUtils.closeQuietly(result);
      DbUtils.closeQuietly(pstmt);
      DbUtils.closeQuietly(conn);
    }

    return returnList;
  }

  /**
   * Deletes a pending request.  This will only remove a request if the request
   * identified by the input requestID has not already been processed.
   *
   * @param requestID
   * @return
   * @throws Exception
   */
  public int removeQuotaRequest(long requestID) throws Exception
  {
    return processStatement(requestID, DELETE_REQUEST);
  }

  /**
   * Helper method to execute an update to the quota_requests table.
   *
   * @param requestID The ID of the row to operate upon
   * @param sqlStatement The SQL statement to process for the specified rowset
   * @return The number of rows updated
   * @throws SQLException
   */
  private int processStatement(long requestID, String sqlStatement) throws SQLException
  {
    // The -1 is never returned: any failure before the assignment throws instead.
    int result = -1;
    PreparedStatement pstmt = null;
    Connection conn = null;

    try {
      conn = this.ds.getConnection();
      pstmt = conn.prepareStatement(sqlStatement);
      pstmt.setLong(1, requestID);
      result = pstmt.executeUpdate();
      // JDBC forbids commit() in auto-commit mode, so the pooled connections are expected to have
      // auto-commit off.
      conn.commit();
    } finally {
      DbUtils.closeQuietly(pstmt);
      DbUtils.closeQuietly(conn);
    }

    return result;
  }

  /**
   * Gets the list of workspace request history for the specified workspace.
   *
   * @param workspaceName
   * @return The List of QuotaRequest objects
   * @throws Exception
   */
  public List getWorkspaceRequestHistory(String workspaceName) throws Exception
  {
    return this.query.query(this.ds.getConnection(), WKSP_REQUESTS_HISTORY,
      new String [] { workspaceName }, "Query workspace quota request history",
      new QuotaRequestResultSetMapper(), false);
  }

  /**
   * Gets the List of employee request history for the specified employee.
   *
   * @param employeeEmail
   * @return The List of QuotaRequest objects
   * @throws Exception
   */
  public List getEmployeeRequestHistory(String employeeEmail) throws Exception
  {
    return this.query.query(this.ds.getConnection(), EMP_REQUESTS_HISTORY,
      new String [] { employeeEmail }, "Query employee quota request history",
      new QuotaRequestResultSetMapper(), false);
  }

  /**
   * Gets the List of manager request history for the specified manager.
   *
   * @param managerEmail
   * @return The List of QuotaRequest objects
   * @throws Exception
   */
  public List getManagerRequestHistory(String managerEmail) throws Exception
  {
    return this.query.query(this.ds.getConnection(), MGR_REQUESTS_HISTORY,
      new String [] { managerEmail }, "Query manager quota request history",
      new QuotaRequestResultSetMapper(), false);
  }

  /**
   * Creates a row in the quota requests table.
   *
   * @param requesterEmail
   * @param managerEmail
   * @param requestType
   * @param previousQuota
   * @param quotaRequested
   * @param workspaceName
   * @param justification
   * @param workspaceType
   * @param workspaceIdentifier
   * @return 1 if successful, any other value indicates the row was not created or an error has occurred
   * @throws Exception
   */
  public int requestQuota(String requesterEmail, String managerEmail, String requestType,
                          double previousQuota, long quotaRequested, String workspaceName,
                          String justification, String workspaceType, String workspaceIdentifier) throws Exception
  {
    // The type is validated first, so the duplicate check below only ever sees "team" or
    // "personal". Both checks run before a connection is taken for the insert.
    validateWorkspaceType(workspaceType, "QuotaRequestsDao.requestQuota");
    validateNoExistingUnprocessedRows(requesterEmail, managerEmail, requestType, previousQuota, quotaRequested, workspaceName, workspaceType);

    int result = -1;
    PreparedStatement pstmt = null;
    Connection conn = this.ds.getConnection();

    try {
      pstmt = conn.prepareStatement(CREATE_REQUEST);
      pstmt.setString(1, requesterEmail);
      pstmt.setString(2, managerEmail);
      pstmt.setString(3, requestType);
      pstmt.setDouble(4, previousQuota);
      pstmt.setLong(5, quotaRequested);
      pstmt.setString(6, workspaceName);
      pstmt.setString(7, justification);
      pstmt.setString(8, workspaceType);
      pstmt.setString(9, workspaceIdentifier);
      result = pstmt.executeUpdate();
      conn.commit();
    } finally {
      DbUtils.closeQuietly(pstmt);
      DbUtils.closeQuietly(conn);
    }

    return result;
  }

  private void validateNoExistingUnprocessedRows(String requesterEmail, String managerEmail, String requestType,
                          double previousQuota, long quotaRequested, String workspaceName,
                          String workspaceType) throws Exception
  {
    // Personal requests conflict with any open personal request of the requester. Team requests
    // conflict only within the same workspace name.
    List requestList = "personal".equals(workspaceType)
        ? getEmployeePendingQuotaRequest(requesterEmail)
        : getEmployeePendingTeamQuotaRequest(requesterEmail, workspaceName);

    // Every conflicting row is logged before the exception, and no insert is attempted.
    if (requestList.size() > 0) {
      logger.severe("create request failed, other unprocessed requests already exist. Request: " +
      "emp: " + requesterEmail +
      " mgr: " + managerEmail +
      " req-type: " + requestType +
      " prev: " + previousQuota +
      " quota: " + quotaRequested +
      " wksp: " + workspaceName +
      " wksp-type: " + workspaceType);
      for (Iterator itr = requestList.iterator(); itr.hasNext();) {
        QuotaRequest req = (QuotaRequest) itr.next();
        logger.severe("Existing unprocessed request: id: " + req.getRequestID() +
        " emp: " + req.getRequesterEmail() +
        " mgr: " + req.getManagerEmail() +
        " req-type: " + req.getRequestType() +
        " prev: " + req.getPreviousQuota() +
        " quota: " + req.getQuotaRequested() +
        " wksp: " + req.getWorkspaceName() +
        " wksp-type: " + req.getWorkspaceType());
      }
      throw new TooManyRowsException("Unable to create this request, other unprocessed requests already exist for this workspace, please restart the application before trying again.");
    }
  }

  private void validateWorkspaceType(String workspaceType, String caller)
  {
    // The comparison is case-sensitive, so "Team" is rejected.
    if (!"team".equals(workspaceType) && !"personal".equals(workspaceType)) {
      throw new IllegalArgumentException("Invalid call to " + caller +
        ", only workspace type of \"team\" or \"personal\" are allowed");
    }
  }

  public int requestAutomaticQuota(String requesterEmail, String managerEmail, double previousQuota,
                                   long quotaRequested, String workspaceName, String justification,
                                   String workspaceType, String workspaceIdentifier) throws Exception
  {
    validateWorkspaceType(workspaceType, "QuotaRequestsDao.requestAutomaticQuota");
    validateNoExistingUnprocessedRows(requesterEmail, managerEmail, "automatic", previousQuota, quotaRequested, workspaceName, workspaceType);

    int result = -1;
    PreparedStatement pstmt = null;
    Connection conn = this.ds.getConnection();

    // Automatic team requests are stored as approved-final, personal ones as approved.
    String statusToSet = "approved";
    // After validateWorkspaceType this behaves exactly like equals.
    if ("team".equalsIgnoreCase(workspaceType)) {
      statusToSet = "approved-final";
    }

    try {
      pstmt = conn.prepareStatement(CREATE_APPROVED_REQUEST);
      pstmt.setString(1, requesterEmail);
      pstmt.setString(2, managerEmail);
      pstmt.setString(3, statusToSet);
      pstmt.setDouble(4, previousQuota);
      pstmt.setLong(5, quotaRequested);
      pstmt.setString(6, workspaceName);
      pstmt.setString(7, justification);
      // The requester is recorded as approver, and the approved quota equals the requested quota.
      pstmt.setString(8, requesterEmail);
      pstmt.setLong(9, quotaRequested);
      pstmt.setString(10, workspaceType);
      pstmt.setString(11, workspaceIdentifier);
      result = pstmt.executeUpdate();
      conn.commit();
    } finally {
      DbUtils.closeQuietly(pstmt);
      DbUtils.closeQuietly(conn);
    }

    return result;
  }

  /**
   * Approve or deny a quota request, for employee and team requests.
   *
   * Team Workspaces:
   *   Approvals that do not exceed the requested amount are final.
   *   Otherwise a member of the CSIT delegation approves/denies as final.
   *
   * @param requestID
   * @param approved
   * @param quotaApproved
   * @param comments
   * @param approverEmail
   * @param quotaRequested
   * @return
   * @throws Exception
   */
  public int approveDenyQuota(long requestID, boolean approved, long quotaApproved, String comments,
                              String approverEmail, long quotaRequested) throws Exception
  {
    // The default case covers personal requests. It also covers team approvals above the requested
    // amount and team denials by anyone outside the CSIT delegation. Those land as 'approved' or
    // 'denied' with first-level columns only.
    int approveDenyCase = APPROVE_DENY_EMP_CASE;

    // The row is re-read to learn its workspace type and whether a manager already acknowledged
    // it. Throwing here happens before the connection below is opened.
    List qrList = getRequest(requestID);
    if (qrList.size() == 0) {
      throw new NoDataFoundException("Unable to reread request id: " + requestID +
        " for processing, please try again later.");
    }

    QuotaRequest qr = (QuotaRequest) qrList.get(0);

    int result = -1;
    PreparedStatement pstmt = null;
    Connection conn = null;
    String statusToSet = "approved";

    if (approved) {
      if ("team".equals(qr.getWorkspaceType())) {
        // Manager approvals can only continue if the quota does not exceed
        // what was initially requested
        if (quotaApproved <= quotaRequested) {
          statusToSet = "approved-final";
          approveDenyCase = APPROVE_DENY_TEAM_AUTO_FINAL_CASE;
        } else if (isMemberOfCSITApprovalDelegation(approverEmail)) {
          statusToSet = "approved-final";
          approveDenyCase = determineQueryBasedOnPreviousManagerApproval(qr);
        }
      }
    } else {
      // A team denial goes to the final columns only when the denier is in the CSIT delegation.
      // Otherwise it is recorded at the first level.
      statusToSet = "denied";
      if ("team".equals(qr.getWorkspaceType())) {
        if (isMemberOfCSITApprovalDelegation(approverEmail)) {
          approveDenyCase = determineQueryBasedOnPreviousManagerApproval(qr);
        }
      }
    }

    try
    {
      conn = this.ds.getConnection();
      // Because the default shares the first branch, pstmt is always assigned before
      // executeUpdate.
      switch (approveDenyCase) {
        case APPROVE_DENY_EMP_CASE:
        default:
          pstmt = conn.prepareStatement(APPROVE_DENY_EMP_SQL);
          pstmt.setString(1, statusToSet);
          pstmt.setLong(2, quotaApproved);
          pstmt.setString(3, comments);
          pstmt.setString(4, approverEmail);
          pstmt.setLong(5, requestID);
          break;
        case APPROVE_DENY_TEAM_AUTO_FINAL_CASE:
          pstmt = conn.prepareStatement(APPROVE_DENY_TEAM_AUTO_FINAL_SQL);
          pstmt.setString(1, statusToSet);
          pstmt.setLong(2, quotaApproved);
          pstmt.setString(3, comments);
          pstmt.setString(4, comments);
          pstmt.setString(5, approverEmail);
          pstmt.setString(6, approverEmail);
          pstmt.setLong(7, requestID);
          break;
        case APPROVE_DENY_TEAM_CSIT_FINAL_CASE:
          pstmt = conn.prepareStatement(APPROVE_DENY_TEAM_CSIT_FINAL_SQL);
          pstmt.setString(1, statusToSet);
          pstmt.setLong(2, quotaApproved);
          pstmt.setString(3, comments);
          pstmt.setString(4, approverEmail);
          pstmt.setLong(5, requestID);
          break;
        case APPROVE_DENY_TEAM_CSIT_FINAL_NO_MANAGER_CASE:
          pstmt = conn.prepareStatement(APROVE_DENY_TEAM_NOMGR_CSIT_FINAL_SQL);
          pstmt.setString(1, statusToSet);
          pstmt.setLong(2, quotaApproved);
          pstmt.setString(3, comments);
          pstmt.setString(4, approverEmail);
          pstmt.setString(5, approverEmail);
          pstmt.setLong(6, requestID);
          break;
      }

      result = pstmt.executeUpdate();
      conn.commit();
    } finally {
      DbUtils.closeQuietly(pstmt);
      DbUtils.closeQuietly(conn);
    }

    return result;
  }

  private int determineQueryBasedOnPreviousManagerApproval(QuotaRequest qr)
  {
    // acknowledged_time is set only by a first-level update or an automatic insert. NULL means no
    // manager acted, so the approver email must also go into approver_email.
    if (qr.getAcknowledgedTime( ) != null) {
      return APPROVE_DENY_TEAM_CSIT_FINAL_CASE;
    } else {
      return APPROVE_DENY_TEAM_CSIT_FINAL_NO_MANAGER_CASE;
    }
  }

  /**
   * Gets the list of pending employee requests for the specified employee.
   *
   * @param employeeEmail
   * @return The List of QuotaRequest objects
   * @throws Exception
   */
  public List getEmployeePendingQuotaRequest(String employeeEmail) throws Exception
  {
    return this.query.query(this.ds.getConnection(), PENDING_EMP_REQUESTS,
      new String [] { employeeEmail }, "Query pending quota requests",
      new QuotaRequestResultSetMapper(), false);
  }

  /**
   * Gets the list of pending team requests for the specified employee.
   *
   * @param employeeEmail
   * @return The List of QuotaRequest objects
   * @throws Exception
   */
  public List getEmployeePendingTeamQuotaRequest(String employeeEmail, String request_wksp)
  throws Exception
  {
    return this.query.query(this.ds.getConnection(), PENDING_TEAM_REQUESTS,
      new String [] { employeeEmail, request_wksp }, "Query pending team quota requests",
      new QuotaRequestResultSetMapper(), false);
  }

  /**
   * Updates a pending quota request's requested amount and justification.
   *
   * @param requestID
   * @param quotaRequested
   * @param justification
   * @return The number of rows updated.  Client code is expected
   *         to check the return value to determine the update succeeded.
   */
  public int updateEmployeePendingQuotaRequest(long requestID, long quotaRequested,
                                            String justification) throws Exception
  {
    int result = -1;
    PreparedStatement pstmt = null;
    Connection conn = this.ds.getConnection();

    try {
      pstmt = conn.prepareStatement(UPDATE_PENDING_REQUEST);
      pstmt.setLong(1, quotaRequested);
      pstmt.setString(2, justification);
      pstmt.setLong(3, requestID);
      result = pstmt.executeUpdate();
      conn.commit();
    } finally {
      DbUtils.closeQuietly(pstmt);
      DbUtils.closeQuietly(conn);
    }

    return result;
  }

  /**
   * Adds a mapping between the managerEmail and the delegateEmail.
   *
   * @param managerEmail
   * @param delegateEmail
   * @return 1 if successful, any other value indicates the row was not created or an error has occurred
   * @throws Exception
   */
  public int addDelegate(String managerEmail, String delegateEmail) throws Exception
  {
    return processDelegateSQL(CREATE_DELEGATE, managerEmail, delegateEmail);
  }

  /**
   * The employee is bound before the delegate, matching the placeholder order of both
   * CREATE_DELEGATE and REMOVE_DELEGATE.
   */
  private int processDelegateSQL(String sql, String employee, String delegate) throws SQLException
  {
    int result = -1;
    PreparedStatement pstmt = null;
    Connection conn = null;

    try {
      conn = this.ds.getConnection();
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, employee);
      pstmt.setString(2, delegate);
      result = pstmt.executeUpdate();
      conn.commit();
    } finally {
      DbUtils.closeQuietly(pstmt);
      DbUtils.closeQuietly(conn);
    }

    return result;
  }

  /**
   * Deletes the specified delegate, for the specified manager email, from the database.
   * @param managerEmail
   * @param delegateEmail
   * @return 1 if successful, any other value indicates the row was not deleted or an error has occurred
   * @throws Exception
   */
  public int removeDelegate(String managerEmail, String delegateEmail) throws Exception
  {
    return processDelegateSQL(REMOVE_DELEGATE, managerEmail, delegateEmail);
  }

  /**
   * Gets the List of manager delegates for the specified manager email.
   * @param managerEmail
   * @return The List of delegate email strings
   * @throws Exception
   */
  public List getDelegates(String managerEmail) throws Exception
  {
    // Each element is itself a List whose first entry is the delegate email, as read in
    // deriveCommaSeparatedListRequesterAndDelegates.
    return this.query.query(this.ds.getConnection(), MANAGER_DELEGATES,
      new String [] { managerEmail }, "Query employee delegates",
      new StringResultSetMapper(), false);
  }

  /**
   * Returns comma separated list (no spaces) of the manager's delegates
   * for the specified manager email. If there are no manager delegates
   * returns an empty string.
   *
   * @param managerEmail
   * @return string
   * @throws Exception
   */
  public String deriveCommaSeparatedListDelegates(String managerEmail) throws Exception
  {
    // Passing null for the requester yields delegates only.
    return deriveCommaSeparatedListRequesterAndDelegates(managerEmail, null);
  }

  /**
   * Returns comma separated list (no spaces) including the requestor and
   * the manager's delegates for the specified manager email.
   *
   * @param managerEmail
   * @param requesterEmail
   * @return string
   * @throws Exception
   */
  public String deriveCommaSeparatedListRequesterAndDelegates(String managerEmail,
                                                              String requesterEmail) throws Exception
  {
    StringBuffer buffer = new StringBuffer( );

    // A null or empty manager yields "" even when a requester is given.
    if (StringUtils.hasValue(managerEmail)) {
      List delegates = getDelegates(managerEmail);
      if (StringUtils.hasValue(requesterEmail)) {
        buffer.append(requesterEmail);
      }

      if (delegates.size( ) > 0) {
        for (int i = 0; i < delegates.size( ); i++) {
          // A comma goes before every delegate except the first one when no requester leads. For
          // example, requester a with delegates b and c gives "a,b,c". With no requester it gives
          // "b,c", and with no delegates it gives "a".
          if ((i == 0 && StringUtils.hasValue(requesterEmail)) || (i > 0)) {
            buffer.append(",");
          }
          List delegateList = (List) delegates.get(i);
          buffer.append((String) delegateList.get(0));
        }
      }
    }

    return buffer.toString( );
  }
}
