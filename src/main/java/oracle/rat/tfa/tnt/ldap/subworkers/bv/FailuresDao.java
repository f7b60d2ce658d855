/*
 * Every lookup is keyed by the run id. Details narrow it by failure code and token, and detail
 * lines narrow it by task and failure id. The data source is set before any query.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.util.List;

import javax.sql.DataSource;

/**
 * Reads the failures of a run (VERIFIER_RUN_FAILURES) and the date a token's failure was first seen.
 */
public interface FailuresDao
{
  public void setDataSource(DataSource ds);

  public List getFailuresSummary(long run_id);

  public List getFailureDetails(long run_id, String fail_code, String token);

  public List getFailureDetailLines(long run_id, long task_id, long fail_id);

  public List getPreviousFailureDate(long run_id, String token, String fail_code);
}
