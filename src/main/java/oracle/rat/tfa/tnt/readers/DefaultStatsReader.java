/*
 * Loads every statistics row in one query, keeps the rows and passes each to the recorder. finish
 * prints the rows as a table and then lets the recorder add its own report. setRecorder must come
 * before init, which hands the settings to the recorder. init must come before read, which uses
 * those settings to reach the database of DefaultStatsRecorder.DATABASE_PREFIX.
 */
package oracle.rat.tfa.tnt.readers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.recorders.DefaultStatsRecorder;
import oracle.rat.tfa.tnt.recorders.Recorder;
import oracle.rat.tfa.tnt.records.StatsRecord;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.FormatUtils;
import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.iResultSetMapper;

/**
 * Reads the statistics that DefaultStatsRecorder stored, from the same database, by day, service,
 * component, subcomponent, metric, host and name, and passes each one to the recorder; finish
 * lists them.
 */
public class DefaultStatsReader implements Reader {

  /**
   * The rows are sorted by date first, so finish lists the statistics day by day.
   */
  private static final String QUERY = "select service, component, subcomponent, metric, host, name, detail, "
    + "stat_date, stat_value from tnt_statistics order by stat_date, service, component, subcomponent, metric, host, name";

  private Recorder recorder;
  private Properties config;
  private List records = new ArrayList();

  public void setRecorder(Recorder recorder) {
    this.recorder = recorder;
  }

  public void init(Properties config) {
    this.config = config;
    recorder.init(config);
  }

  public void read() throws SQLException {
    // This replaces the list from any earlier read. A read that fails leaves the earlier list in
    // place.
    records = new JdbcQuery().query(DatabaseUtils.getConnectionPooledIfPossible(config,
        DefaultStatsRecorder.DATABASE_PREFIX), QUERY, "Read statistics", new iResultSetMapper() {
      public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
        // getDate drops any time of day, and getInt turns a NULL stat_value into 0.
        return new StatsRecord(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
          rs.getString(6), rs.getString(7), rs.getDate(8), rs.getInt(9));
      }
    }, false);
    for (Iterator i = records.iterator(); i.hasNext();) {
      recorder.record((StatsRecord) i.next());
    }
  }

  public void finish(ArrayList messages) {
    messages.add(new PlainText(""));
    // Before any read the records list is empty, so only this header is printed.
    messages.add(new PlainText("Date            Value Service Component Subcomponent Metric Host Name"));
    for (Iterator i = records.iterator(); i.hasNext();) {
      StatsRecord r = (StatsRecord) i.next();
      messages.add(new PlainText(r.getDate() + FormatUtils.getIndentedCommaInt(r.getValue(), 11) + " " + text(r.getService())
        + " " + text(r.getComponent()) + " " + text(r.getSubcomponent()) + " " + text(r.getMetric()) + " "
        + text(r.getHost()) + " " + text(r.getName())));
    }
    // The recorder's report follows the table.
    recorder.finish(messages);
  }

  private static String text(String value) {
    // A null column prints as "-", so every column keeps a placeholder in the line.
    return value == null ? "-" : value;
  }
}
