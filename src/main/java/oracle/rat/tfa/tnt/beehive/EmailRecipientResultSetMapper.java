/*
 * Builds one EmailRecipient from the current row, reading EID, resolved address, delivery status
 * and group name from columns 1 to 4 in that order.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

public class EmailRecipientResultSetMapper implements iResultSetMapper {
  public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
    EmailRecipient er = new EmailRecipient();
    er.setEID(rs.getString(1));
    er.setResolvedAddress(rs.getString(2));
    er.setDeliveryStatus(rs.getString(3));
    er.setGroupName(rs.getString(4));
    return er;
  }
}
