/*
 * The ids of run, task and failure key the saved lines, and the data source is set before saving.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.ldap.Failure;

/**
 * Stores the lines of a failure (VERIFIER_RUN_FAILURE_DETAILS).
 */
public interface DetailsDao
{
  public void setDataSource(DataSource ds);

  public void saveFailureDetails(long runID, long taskID, long failID, Failure failure);
}
