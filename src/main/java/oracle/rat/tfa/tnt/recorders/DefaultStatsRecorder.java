/*
 * Writes each StatsRecord as one row through a single connection that init opens and finish
 * closes, so init must come before record and finish. record first tries an update keyed on seven
 * columns and inserts only when no row was updated. Nothing is committed per statement; the work
 * is committed when finish closes the connection. Every database error leaves as an unchecked
 * RuntimeSQLException, because Recorder declares no checked exceptions.
 */
package oracle.rat.tfa.tnt.recorders;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.records.StatsRecord;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.RuntimeSQLException;

import org.apache.commons.dbutils.QueryRunner;

/**
 * Stores each statistic in the table tnt_statistics (sql/stats.sql) of the database the
 * configuration names under "stats.database" (.url, .username, .credentials). A statistic is
 * named by its service, component, subcomponent, metric, host, name and day: recording it again
 * replaces its value. finish commits the work.
 */
public class DefaultStatsRecorder implements Recorder {

  public static final String DATABASE_PREFIX = "stats.database";

  /**
   * Column i here is paired with key[i] in record, and the same order opens INSERT's column list,
   * so the two must be reordered together.
   */
  private static final String[] KEY_COLUMNS = {"service", "component", "subcomponent", "metric", "host", "name",
    "stat_date"};
  private static final String INSERT = "insert into tnt_statistics (service, component, subcomponent, metric, host, "
    + "name, stat_date, stat_value, detail) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

  private QueryRunner runner = new QueryRunner();
  private Connection connection;
  private int count;

  public void init(Properties config) {
    count = 0;
    try {
      connection = DatabaseUtils.getConnectionPooledIfPossible(config, DATABASE_PREFIX);
    } catch (SQLException e) {
      throw failure("connecting", e);
    }
  }

  public void record(StatsRecord record) {
    // The date goes through toString and valueOf, giving a java.sql.Date for that day; a null date
    // throws here.
    Object[] key = {record.getService(), record.getComponent(), record.getSubcomponent(), record.getMetric(),
      record.getHost(), record.getName(), java.sql.Date.valueOf(record.getDate().toString())};
    StringBuffer update = new StringBuffer("update tnt_statistics set stat_value = ?, detail = ?");
    ArrayList params = new ArrayList(Arrays.asList(new Object[] {Integer.valueOf(record.getValue()), record.getDetail()}));
    for (int i = 0; i < KEY_COLUMNS.length; i++) {
      // A null key value becomes "is null" with no bind parameter, since "= ?" with null never
      // matches a row; with only host null the clause ends "and host is null and name = ? and
      // stat_date = ?", and params holds eight values.
      update.append(i == 0 ? " where " : " and ").append(KEY_COLUMNS[i]).append(key[i] == null ? " is null" : " = ?");
      if (key[i] != null) {
        params.add(key[i]);
      }
    }
    try {
      // Zero updated rows means the key is new; the insert takes the seven key values, nulls
      // included, then value and detail from params[0] and params[1].
      if (runner.update(connection, update.toString(), params.toArray()) == 0) {
        ArrayList values = new ArrayList(Arrays.asList(key));
        values.add(params.get(0));
        values.add(params.get(1));
        runner.update(connection, INSERT, values.toArray());
      }
      // Updates and inserts are counted alike, so count is the number of records stored since
      // init, not the number of new rows.
      count++;
    } catch (SQLException e) {
      throw failure("recording", e);
    }
  }

  public void finish(ArrayList messages) {
    try {
      // Closing commits the pending work through the DatabaseUtils connection, so an error here is
      // reported as committing.
      connection.close();
    } catch (SQLException e) {
      throw failure("committing", e);
    }
    messages.add(new PlainText("INFO: recorded " + count + " statistics"));
  }

  private static RuntimeSQLException failure(String operation, SQLException e) {
    return new RuntimeSQLException("Database error (" + e.getMessage() + ") occurred when " + operation + " statistics", e);
  }
}
