/*
 * Reads only the first column, whatever its name, so the query selects the date first; a SQL NULL
 * maps to null.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a failure_since_time to its Timestamp.
 */
public class FailureDateMapper implements RowMapper
{
  public Object mapRow(ResultSet rs, int rowNum) throws SQLException
  {
    return rs.getTimestamp(1);
  }
}
