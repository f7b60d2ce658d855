/*
 * Both calls are keyed by run and task id and read what they store from the Verifier; the data
 * source is set first.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.ldap.Verifier;

/**
 * What one verified token adds to its run: the run's counters, and the task with its properties,
 * failures and failure details.
 */
public interface TasksDao
{
  public void setDataSource(DataSource ds);

  public void saveTaskCounters(long runId, long taskId, Verifier verifier, boolean wasExpected);

  public void saveTaskDetails(long runId, long taskId, Verifier verifier);
}
