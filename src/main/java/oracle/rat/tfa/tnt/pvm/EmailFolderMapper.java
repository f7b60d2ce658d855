/*
 * Each row becomes a Long. A SQL NULL folder_id becomes 0, because ResultSet.getLong returns 0 for
 * NULL.
 */
package oracle.rat.tfa.tnt.pvm;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps an ES_FOLDER row to its folder_id.
 */
public class EmailFolderMapper implements RowMapper
{
  public Object mapRow(ResultSet rs, int rowNum) throws SQLException
  {
    return new Long(rs.getLong("folder_id"));
  }
}
