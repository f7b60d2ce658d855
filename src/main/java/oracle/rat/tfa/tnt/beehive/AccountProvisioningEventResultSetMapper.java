/*
 * Builds one AccountProvisioningEvent from the current row of a result set, reading columns by
 * position 1 to 19 in the order AcctProvEventsDao.QUERY_EVENTS selects them, so the select list
 * and these indexes must change together.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

public class AccountProvisioningEventResultSetMapper  implements iResultSetMapper {
  public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
     AccountProvisioningEvent ape = new AccountProvisioningEvent();
     ape.setEventId(rs.getLong(1));
     ape.setEmail(rs.getString(2));
     ape.setEventTime(new Date(rs.getTimestamp(3).getTime()));
     ape.setEventType(rs.getString(4));
     ape.setEventSource(rs.getString(5));
     ape.setAccountType(rs.getString(6));
     ape.setPostProcessingStatus(rs.getString(7));
     ape.setPostProcessingCount(rs.getLong(8));
     ape.setOldEmail(rs.getString(9));
     ape.setAccountEID(rs.getString(10));
     // The post-processing, alias-removal and alias-expiry times (columns 11, 16 and 19) may be
     // null and are then left unset, whereas column 3 is always converted, so the mapper expects
     // it to be non-null.
     if (rs.getTimestamp(11) != null) {
        ape.setPostProcessingTime(new Date(rs.getTimestamp(11).getTime()));
     }
     ape.setPostProcessingComment(rs.getString(12));
     ape.setRemoveAliasComment(rs.getString(13));
     ape.setRemoveAliasStatus(rs.getString(14));
     ape.setRemoveAliasCount(rs.getLong(15));
     if (rs.getTimestamp(16) != null) {
        ape.setRemoveAliasTime(new Date(rs.getTimestamp(16).getTime()));
     }
     ape.setBaseDN(rs.getString(17));
     ape.setOldBaseDN(rs.getString(18));
     if (rs.getTimestamp(19) != null) {
        ape.setAliasExpiryTime(new Date(rs.getTimestamp(19).getTime()));
     }
     return ape;
  }
}
