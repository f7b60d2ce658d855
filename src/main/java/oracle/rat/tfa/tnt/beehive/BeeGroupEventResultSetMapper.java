/*
 * Builds one BeeGroupEvent from the current row, reading six columns by position in the order
 * BeeGroupEventsDao.QUERY_EVENTS selects them; the event time in column 3 is copied into a
 * java.util.Date.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

public class BeeGroupEventResultSetMapper implements iResultSetMapper {
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
       BeeGroupEvent bge = new BeeGroupEvent();
       bge.setGroupName(rs.getString(1));
       bge.setEventType(rs.getString(2));
       bge.setEventTime(new Date(rs.getTimestamp(3).getTime()));
       bge.setVerifierStatus(rs.getString(4));
       bge.setVerifiedCount(rs.getLong(5));
       bge.setEventSource(rs.getString(6));
       return bge;
    }
}
