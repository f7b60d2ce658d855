package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

/**
 * @see oracle.rat.tfa.tnt.util.JdbcQuery#query(Connection, String, Object[], String, iResultSetMapper, boolean) JdbcQuery.query( )
 */
public class QuotaRequestResultSetMapper implements iResultSetMapper
{
  /**
   * Maps a row in a result to an QuotaRequest.  Expects the following columns in the result set.
   *   long    1   request ID
   *   String  2   requestor email
   *   String  3   manager email
   *   Date    4   request time
   *   String  5   request type
   *   String  6   request status
   *   double  7   previous quota
   *   long    8   quota requested
   *   String  9   workspace name
   *   long    10  quota approved
   *   Date    11  acknowledged time
   *   Date    12  processed time
   *   String  13  justification
   *   String  14  acknowledge comments
   *   String  15  approver email
   *   String  16  workspace type
   *   Date    17  final acknowledged time
   *   String  18  final acknowledge comments
   *   String  19  final acknowledge email
   *   String  20  workspace identifier
   *
   * @param resultSet  The JDBC result set
   * @param rowNum     The row number in the result set
   * @returns The parsed QuotaRequest
   * @see oracle.rat.tfa.tnt.util.JdbcQuery#query(Connection, String, Object[], String, iResultSetMapper, boolean) JdbcQuery.query( )
   */
  public Object mapRow(final ResultSet resultSet, final int rowNum) throws SQLException
  {
    final QuotaRequest request = new QuotaRequest();

    // Columns are read by position, so their order must match SELECT_COLUMN_LIST in
    // QuotaRequestsDao. Adding or reordering a selected column shifts every index after it.
    request.setRequestID(resultSet.getLong(1));
    request.setRequesterEmail(resultSet.getString(2));
    request.setManagerEmail(resultSet.getString(3));
    // There is no wasNull check here, so column 4 is expected to be non-null. Copying the epoch
    // millis stores a plain java.util.Date rather than the Timestamp itself.
    request.setRequestTime(new Date(resultSet.getTimestamp(4).getTime()));
    request.setRequestType(resultSet.getString(5));
    request.setRequestStatus(resultSet.getString(6));
    request.setPreviousQuota(resultSet.getDouble(7));
    request.setQuotaRequested(resultSet.getLong(8));
    request.setWorkspaceName(resultSet.getString(9));
    // getLong returns 0 for SQL NULL, so a request that has not been acknowledged maps quota
    // approved as 0, not as absent. Previous quota likewise maps NULL to 0.0.
    request.setQuotaApproved(resultSet.getLong(10));

    // wasNull reports on the most recent getter only, so it must be called directly after reading
    // column 11. For a NULL time the setter is never called.
    Timestamp ackTime = resultSet.getTimestamp(11);
    if (!resultSet.wasNull()) {
      request.setAcknowledgedTime(new Date(ackTime.getTime()));
    }

    Timestamp processedTime = resultSet.getTimestamp(12);
    if (!resultSet.wasNull()) {
      request.setProcessedTime(new Date(processedTime.getTime()));
    }

    request.setJustification(resultSet.getString(13));
    request.setAcknowledgeComments(resultSet.getString(14));
    request.setApproverEmail(resultSet.getString(15));
    request.setWorkspaceType(resultSet.getString(16));

    Timestamp finalAckTime = resultSet.getTimestamp(17);
    if (!resultSet.wasNull()) {
      request.setFinalAcknowledgedTime(new Date(finalAckTime.getTime()));
    }

    request.setFinalAcknowledgeComments(resultSet.getString(18));
    request.setFinalAcknowledgeEmail(resultSet.getString(19));
    request.setWorkspaceIdentifier(resultSet.getString(20));

    return request;
  }
}
