/*
 * Runs TFAMain in a thread of the test JVM against a temporary copy of tfa_home holding a small
 * tree of logs, then checks the inventory, scan, collection, repository and purge jobs. Work is
 * queued by storing an Action in REQUESTED state, then reading its stored copy until the status
 * moves past REQUESTED and RUNNING. Because the daemon shares the JVM, tests read its state
 * directly through static printers and managers. One daemon, started in startDaemon and stopped in
 * stopDaemon through the status file, serves all tests, so each test removes the files it adds.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.rat.tfa.db.DataAccessor.CollectionDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.PurgeTFALogs;

/**
 * Runs a daemon on a copy of the tfa_home skeleton and a tree of logs, and queues its work as the
 * message handler does: an Action stored as REQUESTED.
 */
class QueuedWorkTest {

  /**
   * Milliseconds in one day.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;
  private static File home;
  private static File logs;
  private static Thread daemon;
  /**
   * This host's trimmed name, used as the node of every action and inside zip file names.
   */
  private static String host = new Host().getHostname().trim();

  @BeforeAll
  static void startDaemon() throws Exception {
    home = Files.createTempDirectory("tfawork").toFile();
    FileUtils.copyDirectory(new File("tfa_home"), home);
    logs = new File(home, "logs");
    // The alert log's timestamp form: weekday, month, day, time and year in English.
    String now = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH).format(new Date());
    // Ten days back; the ORA-01555 line under it lies outside the one-day window of printEvents
    // but is still stored.
    String old = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 10 * DAY));
    String crsNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    // Each event line takes its time from the timestamp line above it: ORA-01555 from the old
    // stamp, and the rest from the current one.
    write("diag/rdbms/orcl/orcl1/trace/alert_orcl1.log", old, "ORA-01555: snapshot too old", now,
        "Starting ORACLE instance (normal)", "System parameters with non-default values:",
        "  processes                = 300", "PMON started with pid=2", "ORA-00600: internal error code",
        "Errors in file /x/orcl1_ora_1.trc  (incident=1234):", "Instance shutdown complete");
    // Three days old, so the one-day collection leaves it out.
    write("diag/rdbms/orcl/orcl1/trace/orcl1_ora_1.trc", "old trace").setLastModified(System.currentTimeMillis() - 3 * DAY);
    // CRS lines carry their own timestamp, in a different format, on the same line.
    write("crs/alertnode1.log", crsNow + " CRS-1607:Node node2 is being evicted",
        crsNow + " CRS-1601:CSSD Reconfiguration complete");
    write("os/messages", "kernel: fatal disk problem");
    write("os/readme.txt", "plain");
    // Registers the logs directory, followed by pipe-separated tags, as the one directory to
    // inventory.
    FileUtils.writeStringToFile(new File(home, "tfa_directories.txt"), logs.getPath() + "|DIAGDEST|OS\n", "UTF-8");
    // Fresh ports, real-time scanning off and on-demand scanning on, with automatic purge enabled.
    setting("port=" + freePort() + "\nnonRootPort=" + freePort() + "\nprivatePort=" + freePort()
        + "\nrtScan=false\nodScan=true\nautoPurge=true\nminFileAgeToPurge=1\n");
    // Running main in a thread makes the daemon's singletons, such as Properties and DbManager,
    // visible to the tests.
    daemon = new Thread(() -> TFAMain.main(new String[] {home.getPath()}), "TFAMainTest");
    daemon.start();
    // Waits up to 300 times 100 ms, about 30 seconds, until settings exist and the first inventory
    // has completed.
    for (int i = 0; i < 300 && (Properties.getInstance() == null || !InventoryRun.getInventoryStatus().equals("COMPLETE")); i++) {
      Thread.sleep(100);
    }
  }

  @AfterAll
  static void stopDaemon() throws Exception {
    // The status file path comes from the running daemon's settings; the join waits up to a minute
    // before the home is deleted.
    FileUtils.writeStringToFile(new File(Properties.statusFileName), "stop\n", "UTF-8");
    daemon.join(60000);
    FileUtils.deleteQuietly(home);
  }

  @Test
  void inventoryListsFilesWithTheirTypesAndComponents() throws Exception {
    // A file that exists only for the first inventory run.
    write("os/gone.txt", "removed before the next inventory");
    assertEquals("COMPLETE", run("runinventory", "").getStatus());
    // Inventory lines read name!TYPE!COMPONENT!, and this file has type UNKNOWN under OS.
    assertTrue(print(TFAInventoryManager::printInventory).contains("gone.txt!UNKNOWN!OS!"));
    new File(logs, "os/gone.txt").delete();
    // The second run must drop the file that was deleted after the first.
    assertEquals("COMPLETE", run("runinventory", "").getStatus());
    assertTrue(print(InventoryRun::print).contains("Inventory Status : COMPLETE"));
    String inventory = print(TFAInventoryManager::printInventory);
    assertTrue(inventory.contains("alert_orcl1.log!RDBMS_ALERT!RDBMS!"), inventory);
    assertTrue(inventory.contains("orcl1_ora_1.trc!TRACE!RDBMS!"), inventory);
    assertTrue(inventory.contains("alertnode1.log!CRS_ALERT!CRS!"), inventory);
    assertTrue(inventory.contains("messages!OS_MESSAGES!OS!"), inventory);
    assertFalse(inventory.contains("gone.txt"), inventory);
    // The same inventory is also written as XML.
    String xml = FileUtils.readFileToString(new File(Properties.inventoryXMLFile), "UTF-8");
    assertTrue(xml.contains("alertnode1.log</file_name><file_type>CRS_ALERT</file_type>"), xml);
  }

  @Test
  void onDemandScanStoresEachKindOfEventAtTheTimeOfItsLine() throws Exception {
    assertEquals("COMPLETE", run("runodscan", "").getStatus());
    assertTrue(print(InstanceStartup::printAll).contains("Starting ORACLE instance (normal)"));
    assertTrue(print(InstanceShutdown::printAll).contains("Instance shutdown complete"));
    assertTrue(print(DatabaseParameter::printAll).contains("processes                = 300"));
    assertTrue(print(AlertClusterEviction::printAll).contains("evicted"));
    assertTrue(print(AlertClusterReconfiguration::printAll).contains("Reconfiguration complete"));
    assertTrue(print(Generic::printAll).contains("fatal disk problem"));
    assertTrue(print(AdrIncident::printAll).contains("incident=1234"));
    // A window of 86400 seconds, one day, so the ten-day-old ORA-01555 is left out here but
    // appears in printAll.
    String errors = print(out -> DatabaseGeneralError.printEvents(out, 24 * 60 * 60));
    assertTrue(errors.contains("ORA-00600"), errors);
    assertFalse(errors.contains("ORA-01555"), errors);
    assertTrue(print(DatabaseGeneralError::printAll).contains("ORA-01555"));
    // The PMON line is not stored as a Generic event.
    assertFalse(print(Generic::printAll).contains("PMON"));
  }

  @Test
  void realTimeScannersStoreLinesAppendedSince() throws Exception {
    // Started by hand, since rtScan=false keeps the daemon from starting its own.
    TFAScanningMainRT scanner = new TFAScanningMainRT(new String[0]);
    InstanceMonitor monitor = new InstanceMonitor();
    scanner.start();
    monitor.start();
    // Gives both threads a second to start before lines are appended.
    Thread.sleep(1000);
    FileWriter alert = new FileWriter(new File(logs, "diag/rdbms/orcl/orcl1/trace/alert_orcl1.log"), true);
    alert.write("Starting ORACLE instance (appended)\nORA-04031: appended\n");
    alert.close();
    // Polls up to 150 times at 100 ms for both appended lines to be stored.
    for (int i = 0; i < 150 && !(print(InstanceStartup::printAll).contains("(appended)")
        && print(DatabaseGeneralError::printAll).contains("ORA-04031")); i++) {
      Thread.sleep(100);
    }
    // Both stop methods must end their threads; each join waits up to 10 seconds.
    scanner.stopRTScanner();
    monitor.stopInstanceMonitor();
    scanner.join(10000);
    monitor.join(10000);
    assertTrue(print(InstanceStartup::printAll).contains("(appended)"));
    assertTrue(print(DatabaseGeneralError::printAll).contains("ORA-04031: appended"));
    assertFalse(scanner.isAlive() || monitor.isAlive());
  }

  @Test
  void collectionZipsTheComponentsFilesInRangeAndStops() throws Exception {
    // A CRS collection for this node; the zip also takes the two OS files.
    assertEquals("COMPLETE", run("startdiagcollection", "-tag crstag -comp CRS -node " + host).getStatus());
    assertTrue(print(out -> CollectionManager.printCollections(out)).contains("Collection Name: "
        + new File(home, "repository/crstag").getAbsolutePath()));
    assertEquals(Arrays.asList("alertnode1.log", "messages", "readme.txt"), zipped("crstag"));
    // With -since 1d, the three-day-old trace is left out.
    assertEquals("COMPLETE", run("startdiagcollection", "-tag dbtag -comp RDBMS -since 1d").getStatus());
    assertEquals(Arrays.asList("alert_orcl1.log"), zipped("dbtag"));

    // A 1 MiB block written 128 times makes a 128 MiB file, so the collection runs long enough to
    // be stopped part way.
    byte[] block = new byte[1 << 20];
    new Random(1).nextBytes(block);
    File big = new File(logs, "os/big.bin");
    for (int i = 0; i < 128; i++) {
      FileUtils.writeByteArrayToFile(big, block, true);
    }
    // Inventoried first so the collection can find the big file.
    assertEquals("COMPLETE", run("runinventory", "").getStatus());
    // Stored directly, with no collectionType metadata and no wait; the uid big1 is the name used
    // by isCollectionRunning and stopCollection.
    Action action = new Action("startdiagcollection ", host, "tfactl", "-tag bigtag -comp OS -uid big1 ");
    action.store();
    // the record that tells stopCollection what to delete is stored once the collection has begun
    for (int i = 0; i < 300 && (!CollectionManager.isCollectionRunning("big1") || new CollectionDA().pIdx.get("big1") == null); i++) {
      Thread.sleep(20);
    }
    // Stopping succeeds, and the queued action then ends as FAILED.
    assertEquals("SUCCESS", CollectionManager.stopCollection("big1", new PrintWriter(new StringWriter())));
    assertEquals("FAILED", waitFor(action).getStatus());
    for (int i = 0; i < 100 && CollectionManager.isCollectionRunning("big1"); i++) {
      Thread.sleep(50);
    }
    assertFalse(CollectionManager.isCollectionRunning("big1"));
    // Both the tag directory and the hidden .big1 directory are removed.
    assertFalse(new File(home, "repository/bigtag").exists());
    assertFalse(new File(home, "repository/.big1").exists());
    big.delete();
  }

  @Test
  void repositoryClosesPastItsMaximumAndOpensBelowIt() throws Exception {
    // Appended to config.properties; the running daemon is expected to pick up the new maximum.
    setting("repositorySizeMB=0\n");
    // A non-null result, this host's name, marks the repository as closed here; null marks it as
    // open.
    for (int i = 0; i < 100 && RepositoryManager.checkRepositoryIsOpenInNodes(host) == null; i++) {
      Thread.sleep(100);
    }
    assertEquals(host, RepositoryManager.checkRepositoryIsOpenInNodes(host));
    // Raised again so the repository reopens for the other tests.
    setting("repositorySizeMB=10240\n");
    for (int i = 0; i < 100 && RepositoryManager.checkRepositoryIsOpenInNodes(host) != null; i++) {
      Thread.sleep(100);
    }
    assertNull(RepositoryManager.checkRepositoryIsOpenInNodes(host));
  }

  @Test
  void purgesRemoveWhatIsPastItsAgeAndKeepTheRest() throws Exception {
    assertEquals("COMPLETE", run("startdiagcollection", "-tag oldtag -comp CRS").getStatus());
    assertEquals("COMPLETE", run("startdiagcollection", "-tag youngtag -comp CRS").getStatus());
    // The old collection's files are dated one day back.
    for (File f : new File(home, "repository/oldtag").listFiles()) {
      f.setLastModified(System.currentTimeMillis() - DAY);
    }
    File logDir = new File(Properties.logDir);
    // tfa.log.2 is one day old and tfa.log.3 is new; tfa.log.11 is removed too, even though it is
    // new.
    write(logDir, "tfa.log.2").setLastModified(System.currentTimeMillis() - DAY);
    write(logDir, "tfa.log.3");
    write(logDir, "tfa.log.11");
    // Eight and six days old: the metadata purge removes the first and keeps the second.
    new DatabaseGeneralError(host, new Date(System.currentTimeMillis() - 8 * DAY), "f", "ORA-00001: old").store();
    new DatabaseGeneralError(host, new Date(System.currentTimeMillis() - 6 * DAY), "f", "ORA-00002: young").store();

    // Run synchronously on the test thread, one after another.
    new PurgeTFACollections().run();
    new PurgeTFALogs().run();
    new PurgeTFAMetadata().run();

    String collections = print(out -> CollectionManager.printCollections(out));
    assertFalse(collections.contains("oldtag"), collections);
    assertTrue(collections.contains("youngtag"), collections);
    assertFalse(new File(home, "repository/oldtag").exists());
    assertTrue(new File(home, "repository/youngtag").exists());
    assertFalse(new File(logDir, "tfa.log.2").exists());
    assertTrue(new File(logDir, "tfa.log.3").exists());
    assertFalse(new File(logDir, "tfa.log.11").exists());
    assertTrue(new File(logDir, "tfa.log").exists());
    String errors = print(DatabaseGeneralError::printAll);
    assertFalse(errors.contains("ORA-00001: old"), errors);
    assertTrue(errors.contains("ORA-00002: young"), errors);
  }

  /** Stores the action as the handler does for a client's command, each word followed by a blank. */
  private static Action run(String name, String args) throws Exception {
    // The name and the arguments each end with a blank.
    Action action = new Action(name + " ", host, "tfactl", args + " ");
    // Collections also carry a metadata map that marks them manual.
    if (name.equals("startdiagcollection")) {
      Map<String, String> type = new HashMap<String, String>();
      type.put("collectionType", "manual");
      action.setMetadata(new ArrayList<Object>(Collections.singletonList(type)));
    }
    action.store();
    return waitFor(action);
  }

  private static Action waitFor(Action action) throws Exception {
    Action stored = action;
    // Polls up to 600 times at 100 ms, about a minute; it returns the last stored copy even if
    // that is still RUNNING.
    for (int i = 0; i < 600 && (stored.getStatus().equals("REQUESTED") || stored.getStatus().equals("RUNNING")); i++) {
      Thread.sleep(100);
      // Re-read by id from the store, since the daemon updates the stored copy and not this
      // object.
      stored = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Action.class).get(action.getActionId());
    }
    return stored;
  }

  private static List<String> zipped(String tag) throws IOException {
    List<String> names = new ArrayList<String>();
    // Zips are named host.tag.zip under repository/tag.
    ZipFile zip = new ZipFile(new File(home, "repository/" + tag + "/" + host + "." + tag + ".zip"));
    // Only base names are kept and then sorted, so the zip's directory layout and entry order do
    // not matter.
    zip.stream().forEach(e -> names.add(new File(e.getName()).getName()));
    zip.close();
    Collections.sort(names);
    return names;
  }

  private static String print(Consumer<PrintWriter> printer) {
    StringWriter text = new StringWriter();
    PrintWriter out = new PrintWriter(text);
    // The printer's output lands in the StringWriter, which is returned after a flush.
    printer.accept(out);
    out.flush();
    return text.toString();
  }

  private static File write(String path, String... lines) throws IOException {
    return write(logs, path, lines);
  }

  private static File write(File dir, String path, String... lines) throws IOException {
    File f = new File(dir, path);
    // Each argument becomes one line; the file is returned so callers can set its date.
    FileUtils.writeLines(f, Arrays.asList(lines));
    return f;
  }

  private static void setting(String lines) throws IOException {
    // Append mode keeps the earlier settings in the file.
    FileUtils.writeStringToFile(new File(home, "internal/config.properties"), lines, "UTF-8", true);
  }

  private static int freePort() throws IOException {
    // Closed at once so the daemon can bind the port.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }
}
