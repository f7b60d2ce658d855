/*
 * Runs TFAMain as a separate JVM on a per-test copy of tfa_home and watches it only from outside:
 * through its merged console output, the pid and status files under internal, and tfa.lock. Each
 * test copies the home and gives it three free ports. It then starts the daemon, reads output up
 * to a marker line, and stops it by writing to the status file or by sending SIGTERM. Finally it
 * checks what the daemon left on disk. The status file is the shared control channel: tests write
 * start or stop into it, and the daemon is expected to leave stopped there when it ends.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;

/** Starts and stops TFAMain as its users do, on a fresh copy of the shipped tfa_home. */
class TFAMainTest {

  /**
   * JUnit makes a new directory for every test, so each test's home, lock and entity store begin
   * without state from other tests.
   */
  @TempDir
  Path dir;

  /**
   * Copies the home only on the first call in a test; later calls return the same directory, so
   * whatever an earlier daemon run wrote is still there.
   */
  private File home() throws IOException {
    File home = dir.resolve("tfa_home").toFile();
    if (!home.exists()) {
      // The source is a relative path, so it resolves against the working directory and the tests
      // must run from where tfa_home sits.
      FileUtils.copyDirectory(new File("tfa_home"), home);
      // Binding to port 0 lets the OS pick a free port; holding all three sockets open at once
      // makes the three ports distinct, and closing them at the end of the try frees them for the
      // daemon.
      try (java.net.ServerSocket a = new java.net.ServerSocket(0); java.net.ServerSocket b = new java.net.ServerSocket(0);
          java.net.ServerSocket c = new java.net.ServerSocket(0)) {
        // Replaces config.properties with only these three port keys.
        FileUtils.writeStringToFile(new File(home, "internal/config.properties"), "port=" + a.getLocalPort()
            + "\nnonRootPort=" + b.getLocalPort() + "\nprivatePort=" + c.getLocalPort() + "\n", "UTF-8");
      }
    }
    return home;
  }

  private Process start(File home) throws IOException {
    // Uses the test JVM's own java binary and class path, with the home path as the only argument;
    // merging stderr lets readUntil see every line the daemon prints.
    return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "oracle.rat.tfa.TFAMain", home.getPath()).redirectErrorStream(true).start();
  }

  /** Output of the process up to the line containing the given text (or to its end). */
  private static String readUntil(BufferedReader in, String text) throws IOException {
    // Each line keeps its newline, so contains() checks can match text anywhere in the collected
    // output.
    StringBuilder out = new StringBuilder();
    String line;
    while ((line = in.readLine()) != null) {
      out.append(line).append('\n');
      // The matching line is kept and reading stops right after it, so the caller can go on
      // reading later output from the same reader; a marker no line contains, such as "\0", reads
      // until the process closes its output.
      if (line.contains(text)) {
        break;
      }
    }
    return out.toString();
  }

  private static BufferedReader output(Process p) {
    // A new buffered reader may read ahead, so a test that reads one process's output more than
    // once keeps a single reader, as againOut does.
    return new BufferedReader(new InputStreamReader(p.getInputStream()));
  }

  private static String status(File home) throws IOException {
    // Trimmed because both the tests and the daemon may leave a trailing newline.
    return FileUtils.readFileToString(new File(home, "internal/.statusfile"), "UTF-8").trim();
  }

  @Test
  void runsAloneUntilStopAndFindsItsInventoryRunAgain() throws Exception {
    File home = home();
    Process daemon = start(home);
    // Blocks until the inventory thread starts, so the version banner and the first-run record
    // message have already been printed.
    String out = readUntil(output(daemon), "Inventory Thread starting");
    assertTrue(out.contains("TFA Version: 1.0") && out.contains("TFA Build ID: 20261214") && out.contains("Operating System:"), out);
    assertTrue(out.contains("Creating new Inventory Run Record for this host"), out);
    assertEquals(String.valueOf(daemon.pid()), FileUtils.readFileToString(new File(home, "internal/.pidfile"), "UTF-8").trim());

    // A second daemon on the same home must refuse to run and exit within 20 seconds while the
    // first stays alive.
    Process second = start(home);
    assertTrue(readUntil(output(second), "Only one instance").contains("Only one instance of TFA can run!"));
    assertTrue(second.waitFor(20, TimeUnit.SECONDS));
    assertTrue(daemon.isAlive());

    // Writing stop into the status file asks the running daemon to shut down; it must then rewrite
    // the file to stopped and delete tfa.lock.
    Files.write(home.toPath().resolve("internal/.statusfile"), "stop\n".getBytes());
    assertTrue(daemon.waitFor(30, TimeUnit.SECONDS), "daemon did not stop");
    assertEquals("stopped", status(home));
    assertFalse(new File(home, "tfa.lock").exists());

    // The status must go back to start before relaunching, because a daemon that starts with a
    // stop status ends at once.
    Files.write(home.toPath().resolve("internal/.statusfile"), "start\n".getBytes());
    Process again = start(home);
    BufferedReader againOut = output(again);
    out = readUntil(againOut, "Starting the Connection Acceptor");
    // Gives the daemon time to get past startup before the signal arrives; the kill command
    // assumes a Unix host.
    Thread.sleep(2000);
    new ProcessBuilder("kill", "-TERM", String.valueOf(again.pid())).start().waitFor();
    // Reads to the end of the output so the shutdown message is captured.
    out += readUntil(againOut, "\0");
    assertTrue(again.waitFor(30, TimeUnit.SECONDS), "SIGTERM did not stop the daemon");
    // The restarted daemon must find the inventory run stored by the first run rather than create
    // a new one.
    assertFalse(out.contains("Creating new Inventory Run Record"), out);
    assertTrue(out.contains("Shutting down TFAMain"), out);
    assertEquals("stopped", status(home));
  }

  /** The stored inventory run of this host, as the daemon's entity store keeps it. */
  private static PrimaryIndex<String, InventoryRun> inventoryRuns(File home) {
    // Opens the store named TFAStore in internal/db; the test calls this only while no daemon is
    // running on this home.
    return new EntityStore(new Environment(new File(home, "internal/db")), "TFAStore").getPrimaryIndex(String.class, InventoryRun.class);
  }

  @Test
  void anInventoryRunLeftRunningIsMarkedInterrupted() throws Exception {
    File home = home();
    // Leaves tfa_directories.txt empty before the daemon starts.
    Files.write(home.toPath().resolve("tfa_directories.txt"), new byte[0]);
    // The index is keyed by host name, so this is the same key the daemon uses for its own run
    // record.
    String host = new Host().getHostname();
    InventoryRun left = new InventoryRun(host);
    // A run stored as RUNNING, as a daemon that ended mid-run would leave it.
    left.setStatus("RUNNING");
    inventoryRuns(home).put(left);
    Files.write(home.toPath().resolve("internal/.statusfile"), "start\n".getBytes());
    Process daemon = start(home);
    BufferedReader out = output(daemon);
    readUntil(out, "Starting the Connection Acceptor");
    Files.write(home.toPath().resolve("internal/.statusfile"), "stop\n".getBytes());
    readUntil(out, "\0");
    assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
    // After one start and stop, the leftover run must read back as FAILED.
    assertEquals("FAILED", inventoryRuns(home).get(host).getStatus());
  }

  @Test
  void startedWithStopStatusEndsAtOnce() throws Exception {
    File home = home();
    // Upper case and a trailing space: the daemon must still read this as stop and end without
    // running.
    Files.write(home.toPath().resolve("internal/.statusfile"), "STOP \n".getBytes());
    Process daemon = start(home);
    readUntil(output(daemon), "\0");
    assertTrue(daemon.waitFor(20, TimeUnit.SECONDS));
    assertEquals("stopped", status(home));
    assertFalse(new File(home, "tfa.lock").exists());
  }

  @Test
  void aStatusFileEmptiedWhileRunningEndsEveryThread() throws Exception {
    File home = home();
    Process daemon = start(home);
    readUntil(output(daemon), "Inventory Thread starting");
    // Lets the other threads get going before the status file is emptied.
    Thread.sleep(3000);
    // An empty status file must also end the daemon, including every thread it started.
    Files.write(home.toPath().resolve("internal/.statusfile"), new byte[0]);
    boolean ended = daemon.waitFor(30, TimeUnit.SECONDS);
    // Kills any leftover process before asserting, so a failure does not leave a daemon running;
    // the result was taken first.
    daemon.destroyForcibly().waitFor();
    assertTrue(ended, "threads kept the daemon up");
    assertEquals("stopped", status(home));
  }
}
