/*
 * Stores one verified token's outcome for a run. saveTaskCounters adds the token's failure counts
 * per level to the run's row in verifier_runs; saveTaskDetails inserts the task, its token
 * properties and each failure with its details. Both read from the Verifier's results and token
 * properties, and the failures DAO supplies when a failure was first seen by looking it up in the
 * previous run. setDataSource must be called first, since it also gives the data source to the two
 * helper DAOs.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.Failure;
import oracle.rat.tfa.tnt.ldap.Results;
import oracle.rat.tfa.tnt.ldap.Verifier;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * See description of interface.
 */
public class DefaultTasksDao implements TasksDao
{
  /**
   * Number of failure levels counted per run, level 0 to 8.
   */
  private static final int LEVEL_COUNT = 9;

  public static final String CREATE_TASK_SQL = "insert into verifier_run_tasks (run_id, task_id, token) values (?, ?, ?)";

  public static final String CREATE_PROPERTY_SQL =
    "insert into verifier_run_task_properties (run_id, task_id, property_name, property_value) values (?, ?, ?, ?)";

  public static final String CREATE_FAILURE_SQL =
    "insert into verifier_run_failures (run_id, task_id, fail_id, fail_code, fail_level, failure, failure_since_time) " +
    "values (?, ?, ?, ?, ?, ?, ?)";

  private DataSource ds;
  private DetailsDao detailsDao = new DefaultDetailsDao();
  private FailuresDao failuresDao = new DefaultFailuresDao();

  public void setDataSource(DataSource ds)
  {
    this.ds = ds;
    // The helpers share this data source, so all rows of a task go to the same database.
    this.detailsDao.setDataSource(ds);
    this.failuresDao.setDataSource(ds);
  }

  /**
   * One statement adds the task's failures per level, one per level that failed to the token
   * counts, one verified entry when the token was expected, and moves the run's finish_time on.
   */
  public void saveTaskCounters(long runId, long taskId, Verifier verifier, boolean wasExpected)
  {
    Results results = verifier.getResults();
    StringBuffer sql = new StringBuffer("update verifier_runs set verified_entry_count = verified_entry_count + ?");
    List params = new ArrayList();
    // Parameters follow the placeholders: the verified count first, then each level's pair, and
    // the run id last.
    params.add(new Integer(wasExpected ? 1 : 0));
    for (int level = 0; level < LEVEL_COUNT; level++)
    {
      String name = AttributeRule.deriveLevelDescription(level);
      int failures = results.getFailures(level).size();
      // Column names come from the level names: for level 3, two error failures add 2 to
      // error_count and 1 to error_token_count.
      sql.append(", " + name + "_count = " + name + "_count + ?");
      sql.append(", " + name + "_token_count = " + name + "_token_count + ?");
      params.add(new Integer(failures));
      params.add(new Integer(failures > 0 ? 1 : 0));
    }
    // sysdate is evaluated by the database, not in Java.
    sql.append(", finish_time = sysdate where run_id = ?");
    params.add(new Long(runId));
    new JdbcTemplate(ds).update(sql.toString(), params.toArray());
  }

  /**
   * A failure seen for the token in the previous run keeps that run's since time; a new one starts
   * now. Failure ids start at 1, in the order the failures were found.
   */
  public void saveTaskDetails(long runId, long taskId, Verifier verifier)
  {
    JdbcTemplate template = new JdbcTemplate(ds);
    Long run = new Long(runId);
    Long task = new Long(taskId);
    // The task row is written before its properties and failures.
    template.update(CREATE_TASK_SQL, new Object[] { run, task, verifier.getToken() });

    ArrayList properties = verifier.getTokenProperties();
    for (int i = 0; i < properties.size(); i++)
    {
      NameValuePair pair = (NameValuePair) properties.get(i);
      template.update(CREATE_PROPERTY_SQL, new Object[] { run, task, pair.getName(), pair.getValue() });
    }

    ArrayList failures = verifier.getResults().getFailures();
    for (int i = 0; i < failures.size(); i++)
    {
      Failure failure = (Failure) failures.get(i);
      // Position plus one, so the third failure found gets id 3.
      long failId = i + 1;
      List previous = failuresDao.getPreviousFailureDate(verifier.getPrevRunID(), verifier.getToken(), failure.getFailCode());
      // Keeps the since time of the first row the previous-run lookup returns, or takes the
      // current time when there is none.
      Timestamp since = previous.isEmpty() ? new Timestamp(System.currentTimeMillis()) : (Timestamp) previous.get(0);
      template.update(CREATE_FAILURE_SQL, new Object[] { run, task, new Long(failId), failure.getFailCode(),
        new Integer(failure.getLevel()), StringUtils.abbreviate(failure.getBaseFailure(), 4000), since });
      // Details use the same run, task and failure ids as the failure row.
      detailsDao.saveFailureDetails(runId, taskId, failId, failure);
    }
  }
}
