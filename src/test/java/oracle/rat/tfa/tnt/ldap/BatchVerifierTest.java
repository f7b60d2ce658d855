/*
 * Runs the verify command end to end through TntMain.run, against an UnboundID in-memory directory
 * on a loopback port and an HSQLDB in-memory database. Both are rebuilt before each test. settings
 * copies the sample property files into the temp directory and appends the live LDAP URL, database
 * URL and resource paths, plus any extra lines a test passes. run keeps the command's printed
 * output in out for checks and failure messages. sql executes one statement on a new connection
 * and returns result rows as space-joined strings, so tests can seed data and read back what a run
 * stored.
 */
package oracle.rat.tfa.tnt.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import oracle.rat.tfa.tnt.TntMain;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultFailuresDao;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultRunsDao;
import oracle.rat.tfa.tnt.util.DatabaseUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the shipped sample verification (resources verifier/) through the tnt start, on an in-memory
 * directory loaded with its people and a database loaded with sql/verifier.sql and its folders.
 */
class BatchVerifierTest {

  /**
   * A new directory per test, whose name also names the in-memory database, so each test gets its
   * own database.
   */
  @TempDir
  Path dir;
  private Path samples;
  private InMemoryDirectoryServer directory;
  private String url;
  private String out;

  @BeforeEach
  void start() throws Exception {
    samples = Path.of(getClass().getResource("/verifier").toURI());
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // A null schema turns off schema checking, so the sample LDIF loads whatever attributes it
    // uses.
    config.setSchema(null);
    config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
    // Port 0 lets the system choose a free port, read back later with getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    directory = new InMemoryDirectoryServer(config);
    // true clears the directory before the import.
    directory.importFromLDIF(true, samples.resolve("people.ldif").toString());
    directory.startListening();

    // sql.syntax_ora=true switches HSQLDB to its Oracle compatibility mode, which the scripts and
    // the select from dual rely on.
    url = "jdbc:hsqldb:mem:" + dir.getFileName() + ";sql.syntax_ora=true";
    for (String script : new String[] {"/sql/verifier.sql", "/verifier/es_folder.sql"}) {
      String text = new String(getClass().getResourceAsStream(script).readAllBytes(), StandardCharsets.UTF_8);
      // Drops whole-line -- comments, then splits on every semicolon. The scripts must therefore
      // keep comments on their own lines and use semicolons only to end statements.
      for (String statement : text.replaceAll("(?m)^--.*$", "").split(";")) {
        // Skips the empty piece after the final semicolon.
        if (!statement.isBlank()) {
          sql(statement);
        }
      }
    }
  }

  @AfterEach
  void stop() {
    // true also closes connections still open from the run.
    directory.shutDown(true);
  }

  /** Writes the sample settings with the test's directory, database and files appended. */
  private Path settings(String... lines) throws IOException {
    // The same directory URL goes into both files, pointing them at this test's port.
    String ldap = "ldap.1.url=ldap://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + directory.getListenPort();
    List<String> verifier = new ArrayList<>(Files.readAllLines(samples.resolve("verifier.properties")));
    verifier.addAll(List.of(ldap, "es.url=" + url,
      "people.query=select 'PEOPLEB' from dual", "people.peoplea=Archive", "people.peopleb=INBOX"));
    Files.write(dir.resolve("verifier.properties"), verifier);
    List<String> config = new ArrayList<>(Files.readAllLines(samples.resolve("batchverifier.properties")));
    config.addAll(List.of(ldap, "batch.verifier.url=" + url,
      "verifier.properties.filename=" + dir.resolve("verifier.properties"),
      "digester.filename=" + samples.resolve("digester-rules.xml"), "ruleset.filename=" + samples.resolve("ruleset.xml"),
      "context.filename=" + samples.resolve("context.properties"),
      "framework.properties.filename=" + samples.resolve("framework.properties")));
    // A test's own lines come last, after all the defaults.
    config.addAll(List.of(lines));
    Path file = dir.resolve("batchverifier.properties");
    Files.write(file, config);
    return file;
  }

  private int run(Path config) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The PrintStream flushes automatically, so bytes holds all output once run returns.
    int code = TntMain.run(new String[] {"-c", config.toString(), "verify"}, new PrintStream(bytes, true));
    out = bytes.toString();
    return code;
  }

  private List<String> sql(String statement) throws SQLException {
    List<String> rows = new ArrayList<>();
    // An HSQLDB mem database keeps its data across connections until it is shut down, so data
    // written in one call is still there in the next.
    try (Connection c = DriverManager.getConnection(url, "SA", ""); Statement s = c.createStatement()) {
      // execute is false for updates, which then return an empty list.
      if (s.execute(statement)) {
        ResultSet rs = s.getResultSet();
        while (rs.next()) {
          // The first column must not be null here, as StringBuilder rejects a null String. Later
          // null columns print as null.
          StringBuilder row = new StringBuilder(rs.getString(1));
          for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
            row.append(' ').append(rs.getString(i));
          }
          rows.add(row.toString());
        }
      }
    }
    return rows;
  }

  @Test
  void aRunStoresItsCountsTasksAndTheFailuresOfTheBrokenEntriesOnly() throws Exception {
    // Passing out as the message shows the whole output if an assertion fails.
    assertEquals(0, run(settings()), out);
    assertTrue(out.contains("table VERIFIER_RUNS.RUN_ID: 1"), out);
    // eve has no mail: five tokens of six entries
    assertTrue(out.contains("entries found             : 6"), out);
    // Only completed runs have a finish time. Five entries are found and verified, eve's having no
    // token. The one error and one severe match the two failure rows below, each on one token.
    assertEquals(List.of("people 1.0 ou=people,dc=example,dc=com 2 5 5 1 1 1 1 0"), sql("select run_type, "
      + "ruleset_revision, search_base, pool_size, found_entry_count, verified_entry_count, error_count, error_token_count, "
      + "severe_count, severe_token_count, info_count from verifier_runs where finish_time is not null"));
    // A task row is kept for every token, not only the failing ones.
    assertEquals(List.of("alice@example.com", "bob@example.com", "carol@example.com", "dave@example.com",
      "test.user@example.com"), sql("select token from verifier_run_tasks order by token"));
    assertEquals(List.of("bob@example.com FAIL-0101 3 FAIL-0101 account state is missing or unknown",
      "carol@example.com FAIL-0201 2 FAIL-0201 email folder is missing"), sql("select token, fail_code, fail_level, "
      + "failure from verifier_run_failures f join verifier_run_tasks t on t.task_id = f.task_id order by token"));
    // PEOPLEB names the INBOX folder (PEOPLEA's Archive exists for nobody)
    assertEquals(List.of("1 Verify email folder exists", "2 Failure FAIL-0201 email folder is missing",
      "3 attribute orclobjectid", "4 details Email folder \"/carol/INBOX\" missing for userid of \"1003\", query returned 0 rows."),
      sql("select line_number, error_label, error_text from verifier_run_failure_details d join verifier_run_tasks t "
      + "on t.task_id = d.task_id where t.token like 'carol%' order by line_number"));
    assertEquals(List.of("ldap_dn_l unknown", "ldap_employeetype test", "ldap_manager unknown", "ldap_status enabled"),
      sql("select property_name, property_value from verifier_run_task_properties p join verifier_run_tasks t "
      + "on t.task_id = p.task_id where t.token like 'test%' order by property_name"));
  }

  @Test
  void aSecondRunFollowsThePreviousRunAndKeepsItsFailureDatesFromTheCache() throws Exception {
    Path config = settings();
    assertEquals(0, run(config), out);
    // A fixed date on the first run's failures lets the second run's copies be recognised.
    sql("update verifier_run_failures set failure_since_time = timestamp '2024-01-15 10:00:00'");
    assertEquals(0, run(config), out);

    DefaultRunsDao runs = new DefaultRunsDao();
    Properties props = new Properties();
    props.setProperty("db.url", url);
    props.setProperty("db.username", "SA");
    runs.setDataSource(DatabaseUtils.getDataSource(props, "db"));
    // Two runs leave 2 as the previous people run. A type that never ran gives 0.
    assertEquals(2, runs.getPreviousRunID("people"));
    assertEquals(0, runs.getPreviousRunID("groups"));
    assertEquals(2, runs.getRecentRunsByType("people").size());
    // Both failures of run 2 carry the first run's date rather than a new one.
    assertEquals(List.of("2 2024-01-15 10:00:00", "2 2024-01-15 10:00:00"),
      sql("select run_id, failure_since_time from verifier_run_failures where run_id = 2"));
    // no data source: the answer can only come from the batch cache
    assertEquals("2024-01-15 10:00:00.0",
      new DefaultFailuresDao().getPreviousFailureDate(1, "Carol@example.com", "fail-0201").get(0).toString());
  }

  @Test
  void aMissingPropertyOrUnreadableSettingsFileStopsInitBeforeTheRun() throws Exception {
    Path config = settings();
    List<String> lines = new ArrayList<>(Files.readAllLines(config));
    lines.removeIf(line -> line.startsWith("ruleset.filename"));
    Files.write(config, lines);
    assertEquals(1, run(config));
    assertEquals("Error: Required property ruleset.filename is not set", out.trim());

    // Rewrites the same settings file, so config now has ruleset.filename again and points at a
    // file that does not exist.
    settings("verifier.properties.filename=" + dir.resolve("missing.properties"));
    assertEquals(1, run(config));
    assertTrue(out.contains("File " + dir.resolve("missing.properties") + " of property verifier.properties.filename"), out);
    // Neither failed start recorded a run.
    assertEquals(List.of(), sql("select run_id from verifier_runs"));
  }
}
