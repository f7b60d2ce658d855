/*
 * Drives TntMain in-process on an in-memory HSQLDB database that holds the statistics table and a
 * people table. It checks three things: that the access and activity processors write one
 * statistic per component and name, that the stats search reads them back through QueryWorker, and
 * that -u turns a user name into a search for the name or its id. setUp builds the database, the
 * logs and tnt.properties. config() rewrites the properties with one key left out, so a test can
 * check the error for that key. run() captures the printed output and keeps the exit code in a
 * field for the assertions that follow.
 */
package oracle.rat.tfa.tnt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Records statistics, reads them back with QueryWorker and looks up -u users, through the start,
 * on a database loaded with sql/stats.sql.
 */
class StatsTest {

  @TempDir
  Path dir;
  /**
   * Database URL for the current test, shared by the SQL helper and the properties file.
   */
  private String url;
  /**
   * Set by every run() call and read by the assertions after it.
   */
  private int exitCode;

  @BeforeEach
  void setUp() throws Exception {
    // The database name comes from the temp directory, so each test gets its own in-memory
    // database; sql.syntax_ora lets varchar2, dual and to_char parse.
    url = "jdbc:hsqldb:mem:" + dir.getFileName() + ";sql.syntax_ora=true";
    String schema = new String(getClass().getResourceAsStream("/sql/stats.sql").readAllBytes(), StandardCharsets.UTF_8);
    // Whole-line -- comments are stripped and only the text before the first semicolon runs, so
    // just the first statement of stats.sql is executed. One person has one id; the duplicated
    // address makes the id lookup return two rows.
    sql(schema.replaceAll("(?m)^--.*$", "").split(";")[0],
      "create table people (email varchar2(100), person_id varchar2(20))",
      "insert into people values ('jdoe@corp.example', '4711')",
      "insert into people values ('twice@corp.example', '1')",
      "insert into people values ('twice@corp.example', '2')");
    // Four requests, two on each day, by a short name, an email-style name, a numeric id and
    // another user.
    write("access_log",
      "10.0.0.1 - jdoe [15/Jan/2024:10:00:00 +0000] \"GET /em/console/home HTTP/1.1\" 200 1234",
      "10.0.0.2 - JDoe@example.com [15/Jan/2024:10:01:00 +0000] \"GET /em/x/ HTTP/1.1\" 200 10",
      "10.0.0.3 - 4711 [16/Jan/2024:10:02:00 +0000] \"GET /portal/page/ HTTP/1.1\" 200 10",
      "10.0.0.4 - smith [16/Jan/2024:10:03:00 +0000] \"GET /portal/page/ HTTP/1.1\" 200 10");
    // Maps URL prefixes to components; the recorded rows show these names lower-cased and the
    // cluster: prefix dropped, giving oc4j_em and oc4j_portal.
    write("mod_oc4j.conf", "Oc4jMount /em/* OC4J_EM", "Oc4jMount /portal/* cluster:OC4J_Portal");
    // Two sign-ons whose event differs only in case, so both count and the recorded value is 2.
    write("activity.log",
      "<activity time=\"2024-01-15 10:00:00\" event=\"SIGNON\"><client Name=\"Outlook\"/></activity>",
      "<activity time=\"2024-01-15 11:00:00\" event=\"signon\"><client Name=\"Outlook\"/></activity>");
    // No key starts with "=", so the empty string drops nothing.
    config("");
  }

  /**
   * Writes the whole configuration; omitted names a key whose line is removed, to test the error
   * when it is missing.
   */
  private void config(String omitted) throws IOException {
    // Each processor's metric key points at a prefix: access.metric=usage uses the usage.* keys
    // and activity.metric=signons uses the signons.* keys. The parameter.generator query maps a -u
    // name to its id.
    List<String> lines = new ArrayList<>(Arrays.asList("timezone=UTC",
      "access.processor=oracle.rat.tfa.tnt.processors.AccessUsageProcessor", "access.format=access",
      "access.dateformat=dd/MMM/yyyy:HH:mm:ss Z", "access.files=" + dir.resolve("access_log"),
      "mod_oc4j.conf.filename=" + dir.resolve("mod_oc4j.conf"), "access.metric=usage", "usage.service=mail",
      "usage.host=node1", "activity.processor=oracle.rat.tfa.tnt.processors.CalendarActivityClientProcessor",
      "activity.format=activity", "activity.files=" + dir.resolve("activity.log"), "activity.metric=signons",
      "signons.service=calendar", "signons.component=activity", "signons.subcomponent=null",
      "signons.metricname=client_signons", "signons.host=node1", "stats.worker=oracle.rat.tfa.tnt.QueryWorker",
      "stats.database.url=" + url, "stats.database.username=SA",
      "parameter.generator.query=select person_id from people where email = ?",
      "parameter.generator.database.url=" + url, "parameter.generator.database.username=SA"));
    lines.removeIf(l -> l.startsWith(omitted + "="));
    write("tnt.properties", lines.toArray(new String[0]));
  }

  private void write(String name, String... lines) throws IOException {
    Files.write(dir.resolve(name), Arrays.asList(lines));
  }

  /**
   * Runs the statements in order on one connection; any that returns rows is read as four columns
   * with the fourth as an int, the shape rows() selects.
   */
  private List<String> sql(String... statements) throws SQLException {
    List<String> rows = new ArrayList<>();
    try (Connection c = DriverManager.getConnection(url, "SA", ""); Statement s = c.createStatement()) {
      for (String statement : statements) {
        if (s.execute(statement)) {
          ResultSet rs = s.getResultSet();
          while (rs.next()) {
            rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getInt(4));
          }
        }
      }
    }
    return rows;
  }

  private List<String> rows() throws SQLException {
    // Ordering makes the row list stable enough to compare with equals.
    return sql("select component, name, to_char(stat_date, 'YYYY-MM-DD'), stat_value from tnt_statistics "
      + "order by component, name");
  }

  private String run(String... args) {
    // The configuration file always comes first; the test's own arguments follow it.
    List<String> all = new ArrayList<>(Arrays.asList("-c", dir.resolve("tnt.properties").toString()));
    all.addAll(Arrays.asList(args));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    exitCode = TntMain.run(all.toArray(new String[0]), new PrintStream(bytes, true));
    return bytes.toString();
  }

  @Test
  void accessRunRecordsACountPerComponentAndUserAndQueryWorkerPrintsThem() throws Exception {
    run("access");
    assertEquals(0, exitCode);
    // jdoe and the email-style spelling merge into one count of 2; every row carries the second
    // day's date, including the em row whose requests were on the first day.
    List<String> recorded = Arrays.asList("oc4j_em jdoe 2024-01-16 2", "oc4j_portal 4711 2024-01-16 1",
      "oc4j_portal smith 2024-01-16 1");
    assertEquals(recorded, rows());
    run("access");
    // A second run on the same log must replace each value for the day, not add to it.
    assertEquals(recorded, rows(), "a statistic recorded again for its day replaces its value");
    String out = run("stats");
    assertEquals(0, exitCode);
    assertTrue(out.contains("2024-01-16          2 mail oc4j_em - usr_http_req node1 jdoe"), out);
    assertTrue(out.contains("oc4j_portal - usr_http_req node1 smith"), out);
    // Reading with the stats search leaves the table unchanged.
    assertEquals(recorded, rows());
  }

  @Test
  void activityRunRecordsItsCountsUnlessAMetricKeyIsMissing() throws Exception {
    // Both sign-ons collapse into one statistic, under component activity and the client name
    // Outlook, with value 2.
    assertTrue(run("activity").contains("INFO: recorded 1 statistics"));
    assertEquals(Arrays.asList("activity Outlook 2024-01-15 2"), rows());
    // With signons.metricname gone, the run must stop with that key named in the error and exit
    // code 1.
    config("signons.metricname");
    assertTrue(run("activity").contains("Error: Unable to determine metricname for statistics recording, you must "
      + "specify a value for the \"signons.metricname\" property"));
    assertEquals(1, exitCode);
  }

  @Test
  void userOptionSearchesForTheNameOrIdOfOneUser() {
    String out = run("-u", "jdoe", "access");
    // The name jdoe resolves to id 4711 and the search becomes the alternation of the two; it
    // matches three lines, because the email-style name matches too.
    assertTrue(out.contains("Pattern matches            : 3 ((jdoe|4711))"), out);
    assertTrue(out.contains("             2 jdoe") && !out.contains("smith"), out);
    // A name with no row and a name with two rows each give USER_QUERY_ERROR followed by the
    // reason.
    assertTrue(run("-u", "nobody", "access").startsWith(ParameterGenerator.USER_QUERY_ERROR + "No rows"));
    assertEquals(1, exitCode);
    assertTrue(run("-u", "twice", "access").startsWith(ParameterGenerator.USER_QUERY_ERROR + "More than one row"));
    // -u and -p together are refused with ARGUMENT_CLASH.
    assertEquals(ParameterGenerator.ARGUMENT_CLASH, run("-u", "jdoe", "-p", "x", "access").trim());
    assertEquals(1, exitCode);
  }
}
