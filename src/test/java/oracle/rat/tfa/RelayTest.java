/*
 * Runs two daemons built by RunningDaemon: a under this host's name, and b as node2 in its own UTS
 * namespace at 127.0.0.2. Before they start, a's store gets both hosts and a two-node collection.
 * The test then drives a's and b's clients to show that requests naming node2 are carried out and
 * answered on b.
 */
package oracle.rat.tfa;

import static oracle.rat.tfa.RunningDaemon.HOST;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityStore;

import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.TFAHost;

/**
 * Relays between two nodes on this machine: the second daemon runs with its own host name, node2
 * (unshare -u), and both JVMs resolve node2 to the loopback address 127.0.0.2, where it listens on
 * the same SSL port.
 */
class RelayTest {

  @TempDir
  Path dir;

  @Test
  void relaysAndRemoteCommandsReachTheOtherNode() throws Exception {
    // Skipped where unshare -u cannot run.
    assumeTrue(new ProcessBuilder("unshare", "-u", "true").start().waitFor() == 0);
    // Both JVMs read this file through jdk.net.hosts.file, so node2 resolves to 127.0.0.2.
    Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 " + HOST + "\n127.0.0.2 node2\n");
    RunningDaemon a = new RunningDaemon(dir, "a", null);
    // b takes a's SSL port and key stores, so it must be built after a.
    RunningDaemon b = new RunningDaemon(dir, "b", a);
    a.options.add("-Djdk.net.hosts.file=" + hosts);
    b.options.add("-Djdk.net.hosts.file=" + hosts);
    // The shell sets the namespace's host name, then execs the java command; $0 and $@ are the
    // words that follow.
    b.prefix.addAll(java.util.List.of("unshare", "-u", "sh", "-c", "hostname node2 && exec \"$0\" \"$@\""));
    Files.writeString(b.home.resolve("internal/config.properties"), "otherTraceLevel=3\n", StandardOpenOption.APPEND);
    // Opened on a's database before any daemon runs.
    EntityStore store = new EntityStore(new Environment(a.home.resolve("internal/db").toFile()), "TFAStore");
    store.getPrimaryIndex(String.class, TFAHost.class).put(new TFAHost(HOST, a.home.toString()));
    store.getPrimaryIndex(String.class, TFAHost.class).put(new TFAHost("node2", b.home.toString()));
    Collection collection = new Collection("c1");
    // nodeList is private and is set by reflection.
    Field nodes = Collection.class.getDeclaredField("nodeList");
    nodes.setAccessible(true);
    nodes.set(collection, Set.of(HOST, "node2"));
    store.getPrimaryIndex(String.class, Collection.class).put(collection);
    try (RunningDaemon first = a.start(); RunningDaemon second = b.start()) {
      // The second output line must begin with the 13 characters CheckOK!node2.
      assertEquals("CheckOK!node2", first.client("root", HOST + ":checkTFAStatus").split("\n")[1].substring(0, 13));
      assertEquals("node2!" + b.home.resolve("repository") + "!OPEN!0!10240\nDONE\n", a.client("root", HOST + ":printrepository:node2"));
      assertEquals("SUCCESS\n", a.client("root", HOST + ":addtfauser:u1"));
      assertEquals("SUCCESS\n", a.client("root", HOST + ":checkaccessonremote:node2:u1:g1"));
      assertEquals("FAILED\n", a.client("root", HOST + ":checkaccessonremote:node2:u2:g2"));
      // 3145728 bytes is 3 MiB, and b stores maxLogSize as 3.
      assertEquals("SUCCESS\n", a.client("root", HOST + ":updatetfalogsize:3145728"));
      assertEquals("SUCCESS\n", a.client("root", HOST + ":updatetfalogcount:4"));
      assertEquals("3", b.setting("maxLogSize"));
      assertEquals("4", b.setting("maxLogCount"));

      assertEquals("DONE\n", a.client("root", HOST + ":executecommandprint:node2:maketfawallet"));
      assertTrue(Files.isDirectory(b.home.resolve("internal/tfawallet")));
      // Only known tags run; shell text is rejected, and a node outside the list is refused.
      assertEquals("ERROR: Invalid Tag : rm -rf x\nDONE\n", a.client("root", HOST + ":executecommandprint:node2:rm -rf x"));
      assertEquals("Remote Host 'node3' is not part of TFA Node List.\nDONE\n", a.client("root", HOST + ":executecommandprint:node3:maketfawallet"));
      String tfactl = a.home.resolve("bin/tfactl") + " createtntprop " + a.home.resolve("internal/cellnames.txt") + " UTC";
      assertEquals("createtntprop: unable to read inventory " + a.home.resolve("internal/cellnames.txt") + "\nDONE\n",
          a.client("root", HOST + ":executecommandprint:" + HOST + ":" + tfactl));

      // b's store is spoiled and then restored from a's copy, fetched by name and length.
      Files.writeString(b.home.resolve("server.jks"), "spoilt");
      byte[] server = Files.readAllBytes(a.home.resolve("server.jks"));
      assertEquals("DONE\n", b.client("root", HOST + ":zipreadyfortransferusingtag:server.jks:" + server.length));
      assertArrayEquals(server, Files.readAllBytes(b.home.resolve("server.jks")));

      assertTrue(a.client("root", HOST + ":stopcollection:c1").contains("Sending request to node2 to stop collection: c1\n"));
      assertTrue(Files.readString(b.home.resolve("out.txt")).contains("Received: Message " + HOST + ":stopcollection:c1 "));

      Files.createDirectories(b.home.resolve("repository/tag1"));
      assertEquals("Tag already exists in host node2\nDONE\n", a.client("root", HOST + ":checktagexists:tag1:node2"));
      // a must exit within 40 seconds once stop is written; close then kills both.
      Files.writeString(a.home.resolve("internal/.statusfile"), "stop\n");
      assertTrue(a.process.waitFor(40, TimeUnit.SECONDS));
    }
  }
}
