/*
 * Reads only the first column; a SQL NULL gives a Simple whose value is null.
 */
package oracle.rat.tfa.tnt.pvm;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps the first column of a row to a Simple.
 */
public class SimpleMapper implements RowMapper
{
  public Object mapRow(ResultSet rs, int rowNum) throws SQLException
  {
    return new Simple(rs.getString(1));
  }
}
