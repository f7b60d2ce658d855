/*
 * Runs one daemon for the whole class against a home seeded before start. The seed holds one event
 * of each type at a known age, an inventory file entry, a cookie, a directory list, a cell with
 * its inventory, a dom0 host and a repository tag. PER_CLASS lets the @BeforeAll method be an
 * instance method that keeps the daemon in a field. Each test sends commands as root through the
 * client and compares the replies with the seeded values. The seeded state is shared, so a test
 * must not change what another test asserts on.
 */
package oracle.rat.tfa;

import static oracle.rat.tfa.RunningDaemon.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityStore;

import oracle.rat.tfa.entity.*;
import oracle.rat.tfa.entity.entitykey.DatabaseGeneralErrorKey;

/** NonRootMessageHandler's commands on one node, through the client, on state stored before the start. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CommandsTest {

  RunningDaemon d;

  @BeforeAll
  void start(@TempDir Path dir) throws Exception {
    d = new RunningDaemon(dir, "h", null);
    // The store is filled before the start, so every event, file entry and cookie exists when the
    // daemon opens it.
    EntityStore store = new EntityStore(new Environment(d.home.resolve("internal/db").toFile()), "TFAStore");
    long hour = 3600000L;
    // Ages fix which -since window each event falls in: 2 h is 7,200,000 ms before now.
    store.getPrimaryIndex(String.class, InstanceStartup.class).put(new InstanceStartup(HOST, ago(2 * hour), "/u01/alert.log", "Starting ORACLE instance"));
    // An event on the cell host, checked by the -cell and startup queries.
    store.getPrimaryIndex(String.class, InstanceStartup.class).put(new InstanceStartup("cell1", ago(2 * hour), "/c/alert.log", "cell up"));
    store.getPrimaryIndex(String.class, InstanceShutdown.class).put(new InstanceShutdown(HOST, ago(50 * hour), "/u01/alert.log", "Shutting down"));
    store.getPrimaryIndex(String.class, DatabaseParameter.class).put(new DatabaseParameter(HOST, ago(900 * hour), "/u01/alert.log", "processes = 300"));
    store.getPrimaryIndex(DatabaseGeneralErrorKey.class, DatabaseGeneralError.class).put(new DatabaseGeneralError(HOST, ago(hour / 2), "/u01/alert.log", "ORA-00600"));
    store.getPrimaryIndex(String.class, AlertClusterEviction.class).put(new AlertClusterEviction(HOST, ago(100 * hour), "/crs/alert.log", "CRS-1607 eviction"));
    store.getPrimaryIndex(String.class, AlertClusterReconfiguration.class).put(new AlertClusterReconfiguration(HOST, ago(3 * hour), "/crs/alert.log", "CRS-1601 reconfig"));
    store.getPrimaryIndex(String.class, Generic.class).put(new Generic(HOST, ago(5 * hour), "/var/log/messages", "link down"));
    store.getPrimaryIndex(String.class, AdrIncident.class).put(new AdrIncident(HOST, ago(20 * hour), "/u01/incident", "Incident 1234"));
    store.getPrimaryIndex(String.class, FileEntity.class).put(new FileEntity("/u01/alert.log", HOST, "DB_ALERT", "RDBMS", 4096, new Date(0)));
    TFACookie cookie = new TFACookie(HOST);
    cookie.setCookie("cookie-42");
    store.getPrimaryIndex(String.class, TFACookie.class).put(cookie);
    write("tfa_directories.txt", "/var/log|DIAGDEST|OS\n/u01/diag/rdbms/orcl/orcl1/trace|DIAGDEST|RDBMS\n");
    write("internal/cellnames.txt", "cell1\n");
    // Inventory of the cell listed in cellnames.txt, reported by printinventory:all under the host
    // cell1.
    write("internal/inventory_cell1.xml", "<inventory host=\"cell1\"><file><file_name>/c/alert.log</file_name><file_type>CELL</file_type>"
        + "<component>CELL</component><size>77</size><last_modified>0</last_modified></file></inventory>");
    write("internal/exadom0host.txt", "dom0a\n");
    Files.createDirectories(d.home.resolve("repository/tag1"));
    d.start();
    // Appended after the start, so printdirectories showing /u02/log proves the daemon reads the
    // file again.
    Files.writeString(d.home.resolve("tfa_directories.txt"), "/u02/log|DIAGDEST|CRS\n", StandardOpenOption.APPEND);
  }

  @AfterAll
  void stop() throws Exception {
    d.close();
  }

  @Test
  void liveness() throws Exception {
    assertEquals("CheckOK\n", root("checkTFAMain"));
    assertEquals("TFA_RUN_MODE:COLLECTOR\nDONE\n", root("getTFARunMode"));
    assertEquals("TFA Version : 1.0\nDONE\n", root("checkversion"));
    assertEquals("20261214\nDONE\n", root("printbuildversion"));
    // The client prints null after Bye, because no second reply line comes.
    assertEquals("Bye\nnull\n", root("Bye"));
    // The status line carries process id, SSL port, version and build id, joined by '!'.
    String pid = d.process.pid() + "!" + d.sslPort + "!1.0!20261214";
    // The full status adds the inventory run state, NOT STARTED here. The noinv form omits it.
    assertEquals("CheckOK!" + HOST + "!" + pid + "!NOT STARTED\nnull\n", root("checkTFAStatus"));
    assertEquals("CheckOK!" + HOST + "!" + pid + "\nnull\n", root("checkTFAStatus:noinv"));
    // For root an unknown action ends with FAIL, not the FAILED that the user commands give.
    assertEquals("Unknown or Invalid Action received for user : root\nFAIL\n", root("nosuch"));
  }

  @Test
  void repository() throws Exception {
    String repository = d.home.resolve("repository").toString();
    assertEquals("Repository is open\nDONE\n", root("checkrepositoryisopen"));
    // Fields: host, repository path, state, then 0 and the same 10240 that
    // printmaxsizeofrepository reports.
    assertEquals(HOST + "!" + repository + "!OPEN!0!10240\nDONE\n", root("printrepository"));
    assertEquals(repository + "\nDONE\n", root("printlocationofrepository"));
    assertEquals(repository + "!\nDONE\n", root("getRepositoryLocation:" + HOST));
    assertEquals("10240\nDONE\n", root("printmaxsizeofrepository"));
    // A message addressed to another node reports tag1 as existing on this host. The same check
    // addressed to the local host gives only DONE.
    assertEquals("Tag already exists in host " + HOST + "\nDONE\n", d.client("root", "node2:checktagexists:tag1:"));
    assertEquals("DONE\n", d.client("root", "node2:checktagexists:tag2:"));
    assertEquals("DONE\n", root("checktagexists:tag1"));
  }

  @Test
  void directories() throws Exception {
    assertEquals("SUCCESS\n", root("checkdirectory:/u01/x"));
    assertEquals("SUCCESS\n", root("donecheckingdirectory:/u01/x"));
    // Finishing a directory check is recorded in tfa.log.
    assertTrue(Files.readString(d.home.resolve("log/tfa.log")).contains(HOST + " is done checking directory /u01/x"));
    String pass = root("lastrediscoveryrun");
    // Polls up to 90 times at one-second intervals until a rediscovery pass has run and its time
    // is reported.
    for (int i = 0; i < 90 && pass.equals("DONE\n"); i++) {
      Thread.sleep(1000);
      pass = root("lastrediscoveryrun");
    }
    // The time has the shape Date.toString prints: day, month, day of month, clock, then zone and
    // year.
    assertTrue(pass.matches("\\w{3} \\w{3} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d .+\nDONE\n"), pass);
    // Each line keeps the path and the last field. The middle field of tfa_directories.txt is
    // dropped.
    assertEquals("/var/log|OS\n/u01/diag/rdbms/orcl/orcl1/trace|RDBMS\n/u02/log|CRS\nDONE\n", root("printdirectories"));
    // ORCL is found although the registered trace path spells it in lower case.
    assertEquals("DB EXISTS\nDONE\n", root("checkdbexistance:ORCL"));
    assertEquals("DB DOES NOT EXIST\nDONE\n", root("checkdbexistance:prod"));
  }

  @Test
  void inventory() throws Exception {
    // Inventory lines are host!path!type!component!size!time. The local node shows as local, and
    // the time is Date(0) as Date.toString prints it.
    String local = "local!/u01/alert.log!DB_ALERT!RDBMS!4096!" + new Date(0) + "\n";
    assertEquals(local + "DONE\n", root("printinventory"));
    assertEquals(local + "cell1!/c/alert.log!CELL!CELL!77!" + new Date(0) + "\nDONE\n", root("printinventory:all"));
    assertEquals(local + "DONE\n", root("printinventorymerge"));
    assertEquals("Host : " + HOST + "  Inventory Status : NOT STARTED  Started : null  Ended : null\nDONE\n", root("printinvrunstat"));
    assertEquals(d.home.resolve("internal") + "!\nDONE\n", root("getInventoryLocation:" + HOST));
  }

  @Test
  void events() throws Exception {
    String hour = root("printevents:-since 1h");
    // The 900-hour-old parameter appears in a one-hour window while the 2-hour startup does not,
    // so parameters are listed regardless of age.
    assertTrue(hour.contains("ORA-00600") && hour.contains("processes = 300") && !hour.contains("Starting ORACLE"));
    String days = root("printevents:-since 3d");
    // Three days is 72 h: the 2, 20 and 50 h events appear and the 100 h eviction does not. Local
    // events come as plain text, not <event> elements.
    assertTrue(days.contains("Starting ORACLE") && days.contains("Shutting down") && days.contains("Incident 1234")
        && !days.contains("CRS-1607") && !days.contains("<event"));
    // With -cell the cell's events come back as <event> elements, here its startup 2 h ago.
    assertTrue(root("printevents:-since 3h -cell cell1").contains("<event type=\"InstanceStartup\" host=\"cell1\""));
    // Without -since every event is listed, and the incident, the last type, comes last.
    assertTrue(root("printevents").endsWith("Incident 1234\nDONE\n"));
    String[][] printers = {{"printstartups", "cell up"}, {"printshutdowns", "Shutting down"}, {"printparameters", "processes"},
        {"printerrors", "ORA-00600"}, {"printclustereviction", "CRS-1607"}, {"printclusterreconfig", "CRS-1601"},
        {"printgenericevent", "link down"}, {"printadrincidents", "Incident 1234"}};
    for (String[] printer : printers) {
      String out = root(printer[0]);
      assertTrue(out.contains(printer[1]) && out.endsWith("DONE\n"), out);
    }
  }

  @Test
  void info() throws Exception {
    String[] config = root("printconfig").split("\n")[0].split("!");
    // printconfig's first line has 22 '!'-separated fields, and the host name is at index 15.
    assertEquals(22, config.length);
    assertEquals(HOST, config[15]);
    // The dom0 host comes from internal/exadom0host.txt.
    assertTrue(root("printinternalconfig").contains("Registered ExaDom0 Host: dom0a\n"));
    assertEquals("dom0a\nDONE\n", root("printExaDom0"));
    assertEquals("3f9a1c27d54e4b8f9e0d6a2b7c81f045\nDONE\n", root("gethashkey"));
    assertEquals(d.home.resolve("log") + "!\nDONE\n", root("getLogDirectory"));
    // The host name has its non-alphanumeric characters replaced by '_', followed by a '!'
    // separator.
    assertEquals("db_1_x!\nDONE\n", root("getReplacedHostName:db-1.x"));
    assertEquals("cookie-42\nDONE\n", root("printcookie"));
    assertEquals("Host Name : " + HOST + "  TFA Home : " + d.home + "\nDONE\n", root("printhosts"));
    assertEquals("SUCCESS\n", root("startdiagcollection:-since 1h"));
    // The started collection then appears in the action monitor and in printactions with its
    // arguments.
    assertTrue(root("showactionmonitor").contains("Action : startdiagcollection"));
    String actions = root("printactions");
    assertTrue(actions.contains("Args : -since 1h"), actions);
    assertTrue(root("printOngoingCollections").endsWith("DONE\n"));
    // The log printout starts with a Node header line before the tfa.log lines.
    assertTrue(root("printlog").startsWith("Node: " + HOST + "\n"));
    assertEquals("SUCCESS\n", root("createSimileTimeline"));
    // The timeline file written by the command holds the seeded incident under its type name.
    assertTrue(Files.readString(d.home.resolve("internal/simile.json")).contains("\"title\": \"AdrIncident\""));
  }

  private String root(String command) throws Exception {
    // Addresses the command to the local host, as root.
    return d.client("root", HOST + ":" + command);
  }

  private void write(String file, String text) throws Exception {
    Files.writeString(d.home.resolve(file), text);
  }

  /**
   * A time the given number of milliseconds before now.
   */
  private static Date ago(long millis) {
    return new Date(System.currentTimeMillis() - millis);
  }
}
