/*
 * Builds one EmailMessage from the current row by column position, with sent and received
 * timestamps in columns 8 and 9 copied into java.util.Date.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

public class EmailMessageResultSetMapper implements iResultSetMapper {
  public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
    int columnCount = rs.getMetaData().getColumnCount();
    EmailMessage em = new EmailMessage();
    em.setEID(rs.getString(1));
    em.setSubject(rs.getString(2));
    em.setInternetID(rs.getString(3));
    em.setMessageType(rs.getString(4));
    em.setMessageSize(rs.getLong(5));
    em.setMessageState(rs.getLong(6));
    em.setReferenceCount(rs.getLong(7));
    em.setSentOn(new Date(rs.getTimestamp(8).getTime()));
    em.setReceivedOn(new Date(rs.getTimestamp(9).getTime()));
    // Columns 1 to 9 are always read, and sender, To and CC only when the query returns that many
    // columns, so one mapper serves selects of 9 to 12 columns; with 10 columns, for example, only
    // the sender is added.
    if (columnCount > 9) {
      em.setSender(rs.getString(10));  
    }
    if (columnCount > 10) {
      em.setToString(rs.getString(11));      
    }
    if (columnCount > 11) {
      em.setCC(rs.getString(12));      
    }
    return em;
  }
}
