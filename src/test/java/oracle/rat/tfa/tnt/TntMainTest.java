/*
 * Runs each search kind through TntMain.run with output captured as lines: typed messages,
 * scraper, OSWatcher, access usage and calendar activity. writeLogs builds small logs with known
 * counts and a tnt.properties that names each search and points it at its file. The line() and
 * count() helpers pick a report line by its start and read the first number after its colon. Each
 * test then checks counts or exact lines against the data below.
 */
package oracle.rat.tfa.tnt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.rat.tfa.tnt.util.DefaultHostNameProvider;
import oracle.rat.tfa.tnt.util.MiscUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each processor through the start, on logs and a configuration as tfactl createtntprop
 * writes them.
 */
class TntMainTest {

  @TempDir
  Path dir;
  /**
   * Set by every run() call and read by the assertions after it.
   */
  private int exitCode;

  @BeforeEach
  void writeLogs() throws IOException {
    // Five timestamped messages, three ERROR, one WARNING and one INFO; the indented lines
    // continue the message above them. One message sits on the last second of the first day and
    // one on the first second of the second day, to test the range bounds.
    write("alert.log",
      "2024-01-15 10:00:00 INFO [main] Starting instance",
      "2024-01-15 10:05:00 ERROR [lgwr] ORA-00312: online log 1",
      "  /u01/redo01.log",
      "2024-01-15 23:59:59 WARNING [dbw0] disk almost full",
      "2024-01-16 00:00:00 ERROR [lgwr] ORA-00312: online log 1",
      "  /u01/redo01.log",
      "2024-01-16 09:30:00 ERROR [smon] ORA-00600: internal error");
    // Two snapshots half an hour apart, each opened by a zzz timestamp line. The one-minute load
    // goes from 0.50 to 1.50, a rise of 200%, and dentry active objects go from 1000 to 1500, a
    // rise of 50%. Zombie tasks stay 0 in both.
    write("osw_top.dat",
      "zzz ***Mon Jan 15 10:00:00 UTC 2024",
      "top - 10:00:00 up 20 min,  2 users,  load average: 0.50, 0.40, 0.30",
      "Tasks: 120 total,   1 running, 119 sleeping,   0 stopped,   0 zombie",
      "slabinfo - version: 2.1",
      "",
      "dentry              1000   1200    192   21    1 : tunables    0    0    0",
      "zzz ***Mon Jan 15 10:30:00 UTC 2024",
      "top - 10:30:00 up 50 min,  3 users,  load average: 1.50, 0.90, 0.50",
      "Tasks: 130 total,   2 running, 128 sleeping,   0 stopped,   0 zombie",
      "slabinfo - version: 2.1",
      "dentry              1500   1600    192   21    1 : tunables    0    0    0");
    // Two em requests by the same user under two spellings, and one portal request with "-" as
    // user, reported as anonymous.
    write("access_log",
      "10.0.0.1 - jdoe [15/Jan/2024:10:00:00 +0000] \"GET /em/console/home HTTP/1.1\" 200 1234",
      "10.0.0.2 - JDoe@example.com [15/Jan/2024:10:01:00 +0000] \"GET /em/x/ HTTP/1.1\" 200 10",
      "10.0.0.3 - - [16/Jan/2024:10:02:00 +0000] \"GET /portal/page/ HTTP/1.1\" 200 10");
    write("mod_oc4j.conf", "Oc4jMount /em/* OC4J_EM", "Oc4jMount /portal/* cluster:OC4J_Portal");
    // One upper-case sign-on, one sign-off and one lower-case sign-on; only the two sign-ons
    // count, so each client has 1, which is 50.0%.
    write("activity.log",
      "<activity time=\"2024-01-15 10:00:00\" event=\"SIGNON\"><client Name=\"Outlook\"/></activity>",
      "<activity time=\"2024-01-15 10:05:00\" event=\"SIGNOFF\"><client Name=\"Outlook\"/></activity>",
      "<activity time=\"2024-01-16 10:00:00\" event=\"signon\"><client Name=\"WebClient\"/></activity>");
    write("tnt.properties",
      "timezone=UTC",
      "searches=messages,scrape,osw,access,activity",
      "messages.processor=oracle.rat.tfa.tnt.processors.TypedMessageProcessor",
      "messages.files=" + dir.resolve("alert.log"),
      "scrape.processor=oracle.rat.tfa.tnt.processors.ScraperMessageProcessor",
      "scrape.files=" + dir.resolve("alert.log"),
      "osw.processor=oracle.rat.tfa.tnt.processors.OSWatcherProcessor",
      "osw.format=oswatcher",
      "osw.dateformat=EEE MMM dd HH:mm:ss z yyyy",
      "osw.files=" + dir.resolve("osw_top.dat"),
      "access.processor=oracle.rat.tfa.tnt.processors.AccessUsageProcessor",
      "access.format=access",
      "access.dateformat=dd/MMM/yyyy:HH:mm:ss Z",
      "access.files=" + dir.resolve("access_log"),
      "mod_oc4j.conf.filename=" + dir.resolve("mod_oc4j.conf"),
      "activity.processor=oracle.rat.tfa.tnt.processors.CalendarActivityClientProcessor",
      "activity.format=activity",
      "activity.files=" + dir.resolve("activity.log"));
  }

  private void write(String name, String... lines) throws IOException {
    Files.write(dir.resolve(name), Arrays.asList(lines));
  }

  private List<String> run(String... args) {
    List<String> all = new ArrayList<>(Arrays.asList("-c", dir.resolve("tnt.properties").toString()));
    all.addAll(Arrays.asList(args));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    exitCode = TntMain.run(all.toArray(new String[0]), new PrintStream(bytes, true));
    return Arrays.asList(bytes.toString().split("\n"));
  }

  private static String line(List<String> out, String start) {
    // First line that starts with the text, or null when there is none.
    return out.stream().filter(l -> l.startsWith(start)).findFirst().orElse(null);
  }

  private static int count(List<String> out, String start) {
    String l = line(out, start);
    // Reads the first word after the first colon as a number, so "Match count: 3 ..." gives 3; a
    // missing line gives -1, which no expected count equals.
    return l == null ? -1 : Integer.parseInt(l.substring(l.indexOf(':') + 1).trim().split(" ")[0]);
  }

  @Test
  void typedMessagesCountEachTypeWithFirstAndLastTimes() {
    List<String> out = run("messages");
    assertEquals(0, exitCode);
    assertEquals(5, count(out, "Total message count"));
    assertEquals(3, count(out, "Match count"));
    String error = line(out, "ERROR");
    // The first and last times of the ERROR type come from its earliest and latest messages.
    assertTrue(error.contains("first 2024-01-15 10:05:00") && error.contains("last 2024-01-16 09:30:00"), error);
    assertEquals(1, count(out, "WARNING"));
    assertTrue(out.contains("ORA-00600: internal error"));
  }

  @Test
  void typedMessagesOnAHostWithAnEmptyNameCountOnlyInTheTotals() {
    // The provider is static, so the default is restored in finally to keep other tests on the
    // real host name.
    MiscUtils.setHostNameProvider(() -> "");
    try {
      List<String> out = run("messages");
      assertEquals(0, exitCode);
      assertEquals(3, count(out, "ERROR"));
    } finally {
      MiscUtils.setHostNameProvider(new DefaultHostNameProvider());
    }
  }

  @Test
  void singleDateIsTheWholeDayAndRangeBoundsAreIncluded() {
    // A single date covers the whole day: the three first-day messages, including the last-second
    // one.
    assertEquals(3, count(run("-d", "2024-01-15", "messages"), "Messages matching date"));
    // Both bounds are included, so the two messages one second apart both match.
    List<String> range = run("-s", "2024-01-15 23:59:59", "-l", "2024-01-16 00:00", "messages");
    assertEquals(2, count(range, "Messages matching date range"));
    assertEquals(1, count(range, "Match count"));
    // An interval of 2000 days reaches back past every message, so all five match.
    assertEquals(5, count(run("messages", "2000d"), "Messages matching interval"));
  }

  @Test
  void dateOutsideEveryRecordGivesTheEmptyReport() {
    List<String> out = run("-d", "2030-01-01", "messages");
    assertEquals(0, exitCode);
    assertEquals(0, count(out, "Match count"));
    assertEquals(null, line(out, "ERROR"));
    out = run("-d", "2030-01-01", "activity");
    assertEquals(0, exitCode);
    // With nothing in range, activity still prints a total row of 0 at 100.0%.
    assertTrue(out.contains("             0  100.0%"), out.toString());
  }

  @Test
  void patternSearchesWholeMessagesInAnyCaseAndTypeNarrowsTheCount() {
    // The pattern matches in any case and also searches continuation lines, which is where REDO01
    // appears in two messages.
    List<String> out = run("-p", "REDO01", "messages");
    assertEquals(2, count(out, "Pattern matches"));
    assertEquals(2, count(out, "Match count"));
    // warn matches the WARNING type, so a type is matched by its start and in any case.
    assertEquals(1, count(run("-t", "warn", "messages"), "Match count"));
  }

  @Test
  void scraperPrintsTheMatchingLines() {
    List<String> out = run("-p", "ora-", "-d", "2024-01-16", "scrape");
    assertEquals(0, exitCode);
    // The printed line omits the bracketed thread field and keeps only the second day's matches.
    assertTrue(out.contains("2024-01-16 00:00:00 ERROR ORA-00312: online log 1"), out.toString());
    assertTrue(out.contains("2024-01-16 09:30:00 ERROR ORA-00600: internal error"));
    assertFalse(out.toString().contains("2024-01-15"));
  }

  @Test
  void scraperTypeSearchPassesOverLinesWithoutAType() throws IOException {
    // A line with a time but no type, appended after the existing messages.
    Files.write(dir.resolve("alert.log"), Arrays.asList("2024-01-16 09:00:00 plain line"), StandardOpenOption.APPEND);
    List<String> out = run("-t", "error", "scrape");
    assertEquals(0, exitCode);
    assertTrue(out.contains("2024-01-16 09:30:00 ERROR ORA-00600: internal error"), out.toString());
    assertFalse(out.toString().contains("plain line"));
  }

  @Test
  void oswatcherShowsTrendsAndZeroRowsOnlyWhenExtended() {
    List<String> out = run("osw");
    String load = line(out, "top.loadavg.last01min");
    // The load row shows the first value and a trend of 200%.
    assertTrue(load.contains("0.50") && load.trim().endsWith("200%"), load);
    assertTrue(line(out, "slabinfo.dentry.active_objs").trim().endsWith("50%"));
    // Rows whose values are zero are shown only with -e.
    assertEquals(null, line(out, "top.tasks.zombie"));
    assertTrue(line(run("-e", "osw"), "top.tasks.zombie") != null);
    // A pattern restricts the report to metrics whose names match it.
    out = run("-p", "slabinfo", "osw");
    assertEquals(null, line(out, "top.users"));
    assertTrue(line(out, "slabinfo.dentry.object_size") != null);
  }

  @Test
  void accessUsageCountsRequestsPerComponentAndUser() {
    List<String> out = run("access");
    // Columns are requests and then distinct users: em has 2 requests from 1 user, because the two
    // spellings merge.
    assertTrue(out.contains("             2              1 oc4j_em"), out.toString());
    assertTrue(out.contains("             1              1 oc4j_portal"));
    assertTrue(out.contains("             2 jdoe"));
    assertTrue(out.contains("             1 anonymous"));
  }

  @Test
  void activityCountsSignOnsPerClient() {
    List<String> out = run("activity");
    assertTrue(out.contains("             1   50.0%  Outlook"), out.toString());
    assertTrue(out.contains("             1   50.0%  WebClient"));
  }

  @Test
  void badArgumentsGetTheUsageOrTheArgumentError() {
    // -s without -l is refused with ERROR_RANGE and exit code 1.
    assertTrue(run("-s", "2024-01-15", "messages").get(0).equals(TntMain.ERROR_RANGE));
    assertEquals(1, exitCode);
    assertTrue(run("-d", "2024-13-45", "messages").get(0).startsWith("Error: invalid date 2024-13-45"));
    // With no search given, the usage text starts on the second line of output.
    assertTrue(run().get(1).startsWith("usage: tnt"));
    assertTrue(run("nosuch").get(0).startsWith("Error: unknown search nosuch"));
    assertEquals(1, exitCode);
  }
}
