/*
 * Runs are keyed by long ids. retrieveNextID yields one for createRun, which stores the run's
 * description, type, ruleset, search and pool size, and the other calls add entries and
 * verification outcomes under that id.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.util.List;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.ldap.Verifier;

/**
 * The runs of the batch verifier (VERIFIER_RUNS) and what each task stores under them.
 */
public interface RunsDao
{
  public void setDataSource(DataSource ds);

  /**
   * @return the latest run of the type, 0 when there is none
   */
  public long getPreviousRunID(String runType);

  public long retrieveNextID();

  public void createRun(long runId, String description, String runType, String comments, String ruleset,
      String rulesetRevision, String searchBase, String searchFilter, int poolSize);

  public void incrementEntryCount(long runId);

  public void saveVerificationInfo(long runId, long entryId, Verifier verifier, boolean wasExpected);

  public List getRecentRunsByType(String runType);
}
