/*
 * Runs any SQL query given by the caller through Spring's JdbcTemplate on the injected DataSource
 * and returns the rows as built by the caller's RowMapper.
 */
package oracle.rat.tfa.tnt.pvm;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class DefaultSimpleDao implements SimpleDao
{
  private DataSource ds;

  public void setDataSource(DataSource ds)
  {
    this.ds = ds;
  }

  public List getResults(String query, RowMapper mapper)
  {
    return new JdbcTemplate(ds).query(query, mapper);
  }
}
