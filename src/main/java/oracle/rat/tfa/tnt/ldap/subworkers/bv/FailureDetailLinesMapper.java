/*
 * Each row becomes one LabelledText. Columns are read by name, so the query may select them in any
 * order, and a SQL NULL in either is passed on as null.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.rat.tfa.tnt.LabelledText;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a failure detail line back to the LabelledText it was stored from (error_label, error_text).
 */
public class FailureDetailLinesMapper implements RowMapper
{
  public Object mapRow(ResultSet rs, int rowNum) throws SQLException
  {
    return new LabelledText(rs.getString("error_label"), rs.getString("error_text"));
  }
}
