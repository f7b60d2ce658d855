/*
 * Reads verification results back for reporting through Spring's JdbcTemplate, one query per
 * method, each with its own row mapper. The four queries give a per-code failure summary for a
 * run, the failing tasks for one code, the ordered detail lines of one failure, and the time a
 * token last failed with a code. getPreviousFailureDate uses the in-memory failurecache of the
 * registered batchcache object, and queries the database only when that cache is absent.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import framework.ObjectRegister;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.pvm.SimpleCache;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * See description of interface.
 */
public class DefaultFailuresDao implements FailuresDao
{
  /**
   * Counts failures per fail code for one run. The outer joins on dsc keep codes that have no
   * failcode description and show n/a for them. Rows are ordered by the first six characters of
   * the code, then by count descending.
   */
  public static final String QUERY_FAILURES_SQL =
    "select " +
      "fail.fail_code, " +
      "nvl(dsc.description,'n/a') description, " +
      "fail.fail_count " +
    "from " +
      "verifier_descriptions dsc, " +
      "(" +
      "select " +
        "fail_code, " +
        "count(*) fail_count " +
      "from " +
        "verifier_run_failures " +
      "where " +
        "run_id = ? " +
      "group by " +
        "fail_code" +
      ") fail " +
    "where " +
      "dsc.desc_type (+) = 'failcode' and " +
      "dsc.desc_id (+) = fail.fail_code " +
    "order by " +
      "substr(fail.fail_code,1,6), fail.fail_count desc";

  /**
   * Lists the failing tasks of one code in one run. The token is compared with LIKE, so the caller
   * can pass wildcards such as %. The two property outer joins add the ldap_employeetype and
   * ldap_status values, which are null when a task lacks that property.
   */
  public static final String QUERY_DETAILS_SQL =
    "select " +
      "task.run_id, " +
      "task.task_id, " +
      "prop1.property_value acct_type, " +
      "prop2.property_value acct_status, " +
      "fail.fail_id, " +
      "task.token, " +
      "fail.fail_level, " +
      "fail.failure " +
    "from " +
      "verifier_run_tasks task, " +
      "verifier_run_task_properties prop1, " +
      "verifier_run_task_properties prop2, " +
      "verifier_run_failures fail " +
    "where " +
      "task.task_id = fail.task_id and " +
      "task.run_id = fail.run_id and " +
      "fail.run_id = ? and " +
      "fail.fail_code = ? and " +
      "task.token like ? and " +
      "prop1.run_id (+) = task.run_id and " +
      "prop1.task_id (+) = task.task_id and " +
      "prop1.property_name (+) = 'ldap_employeetype' and " +
      "prop2.run_id (+) = task.run_id and " +
      "prop2.task_id (+) = task.task_id and " +
      "prop2.property_name (+) = 'ldap_status' " +
    "order by " +
      "token";

  /**
   * Returns the message lines that the details DAO stored for one failure, in their 1-based line
   * order.
   */
  public static final String QUERY_DETAIL_LINES_SQL =
    "select " +
      "line_number, " +
      "error_label, " +
      "error_text " +
    "from " +
      "verifier_run_failure_details " +
    "where " +
      "run_id = ? and " +
      "task_id = ? and " +
      "fail_id = ? " +
    "order by " +
      "line_number";

  /**
   * Matches the token exactly, unlike the details query, and skips rows whose failure_since_time
   * is null.
   */
  public static final String QUERY_FAILURE_SINCE_SQL = 
    "select " +
      "fail.failure_since_time " +
    "from " +
      "verifier_run_failures fail, " +
      "verifier_run_tasks task " +
    "where " +
      "task.run_id = ? and " +
      "fail.run_id = task.run_id and " +
      "fail.task_id = task.task_id and " +
      "fail.fail_code = ? and " +
      "task.token = ? and " +
      "fail.failure_since_time is not null";

  private DataSource ds;

  public void setDataSource( DataSource ds )
  {
    this.ds = ds;
  }

  public List getFailuresSummary( long run_id )
  {
    JdbcTemplate jdbcTemplate = new JdbcTemplate( ds );

    List failures = jdbcTemplate.query(
      QUERY_FAILURES_SQL,
      new Object[] { new Long( run_id ) },
      new FailureSummaryMapper() );
    
    return failures;
  }

  public List getFailureDetails( long run_id, String fail_code, String token )
  {
    JdbcTemplate jdbcTemplate = new JdbcTemplate( ds );

    List failureDetails = jdbcTemplate.query(
      QUERY_DETAILS_SQL,
      new Object[] { new Long( run_id ), fail_code, token },
      new FailureDetailMapper() );

    return failureDetails;
  }

  public List getFailureDetailLines( long run_id, long task_id, long fail_id )
  {
    JdbcTemplate jdbcTemplate = new JdbcTemplate( ds );

    List lines = jdbcTemplate.query(
      QUERY_DETAIL_LINES_SQL,
      new Object[] { new Long( run_id ), new Long( task_id ), new Long( fail_id ) },
      new FailureDetailLinesMapper() );

    return lines;
  }

  public List getPreviousFailureDate(long run_id, String token, String fail_code)
  {
    // A missing fail code or token gives an empty list before any cache or database lookup.
    if ( !StringUtils.hasValue( fail_code ) || !StringUtils.hasValue( token ) )
    {
      return new ArrayList();
    }

    HashMap cache = ( (SimpleCache)ObjectRegister.getObject( "batchcache" ) ).getCache( "failurecache" );

    // Without the failurecache, the database is queried by run id; the cache path below does not
    // use run_id.
    if ( cache == null )
    {
      Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultFailuresDao");
      logger.warning( "Unable to locate cache named: failurecache, going directly to database for last failure date." );

      JdbcTemplate jdbcTemplate = new JdbcTemplate( ds );

      List result = jdbcTemplate.query(
        QUERY_FAILURE_SINCE_SQL,
        new Object[] { new Long( run_id ), fail_code, token },
        new FailureDateMapper() );

      return result;
    }
    else
    {
      List result = new ArrayList();

      // The key joins the lowercased token with the uppercased code, so token AbC with code f01
      // gives abcF01.
      String key = token.toLowerCase() + fail_code.toUpperCase();

      if ( cache.containsKey( key ) )
      {
        String raw = (String)cache.get( key );

        // Month names are parsed in the JVM's default locale; a successful parse gives a
        // one-element list holding that instant as a Timestamp.
        SimpleDateFormat sdf = new SimpleDateFormat( "dd-MMM-yyyy HH:mm:ss" );

        try
        {
          long lastFailure = sdf.parse( raw ).getTime();

          result.add( new Timestamp( lastFailure ) );
        }
        catch( ParseException pe )
        {
          // An unparsable value is logged and the list stays empty, as it also does when the key
          // is absent.
          Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultFailuresDao");
          logger.warning( "Checking history for: " + token + " failure: " + fail_code + 
            ", Unable to parse date: " + raw + ", Error: " + pe.getMessage() + ", last failure date set to current timestamp." );
        }
      }

      return result;
    }
  }
}
