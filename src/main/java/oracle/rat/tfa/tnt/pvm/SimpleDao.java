/*
 * The caller supplies the query text and the RowMapper, and the data source is set first.
 */
package oracle.rat.tfa.tnt.pvm;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;

/**
 * Runs a query from the settings.
 */
public interface SimpleDao
{
  public void setDataSource(DataSource ds);

  public List getResults(String query, RowMapper mapper);
}
