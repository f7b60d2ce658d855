/*
 * Checks, as end-to-end tests, the client's replies from a daemon started in a temporary home.
 * Each call sends one host:action[:args] message as a given user and compares the client's whole
 * output. Root gets a SUCCESS, FAILED or DONE trailer. Other users are checked against the
 * allowed-user list and their key files. The tests also check the config settings the daemon
 * writes.
 */
package oracle.rat.tfa;

import static oracle.rat.tfa.RunningDaemon.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityStore;

import oracle.rat.tfa.entity.TFAUser;

/** The client against a daemon: root over SSL, other users on the loopback port with their keys. */
class ClientTest {

  @TempDir
  Path dir;

  /**
   * A refused user gets this line alone, with no FAILED or DONE trailer after it.
   */
  private static final String DENIED = "User 'u1' does not have permissions to run TFA. Please check with TFA Admin(root).\n";

  @Test
  void clientWithoutMessageChecksTheDaemonAndFailsWhereNobodyListens() throws Exception {
    // Without a message the client only checks that the daemon answers. After close it reports
    // FAIL, because nothing listens on the port any more.
    RunningDaemon d = new RunningDaemon(dir, "h", null).start();
    assertEquals("CheckOK\n", d.client("root"));
    d.close();
    assertEquals("FAIL\n", d.client("root"));
  }

  @Test
  void rootChangesUsersAndLogSettings() throws Exception {
    try (RunningDaemon d = new RunningDaemon(dir, "h", null).start()) {
      assertEquals(d.home + "\nDONE\n", d.client("root", HOST + ":printtfahome"));
      assertEquals("SUCCESS\n", d.client("root", HOST + ":addtfauser:u1"));
      assertEquals("SUCCESS\n", d.client("root", HOST + ":addtfauser:g1:group"));
      assertEquals("No user name given for addtfauser\nFAILED\n", d.client("root", HOST + ":addtfauser:"));
      // Action names must match exactly. A name with a suffix, or the plural form, is rejected as
      // unknown.
      assertEquals("Unknown or Invalid Action received : " + HOST + ":blocktfauserfoo\nFAILED\n", d.client("root", HOST + ":blocktfauserfoo"));
      assertEquals("Unknown or Invalid Action received : " + HOST + ":blocktfausers:bob\nFAILED\n", d.client("root", HOST + ":blocktfausers:bob"));
      assertEquals("SUCCESS\n", d.client("root", HOST + ":blocktfauser:u1"));
      // Lists show name!TYPE!allowed. Blocking u1 turns its flag to false without removing the
      // entry.
      assertEquals("u1!USER!false\ng1!GROUP!true\nDONE\n", d.client("root", HOST + ":listtfausers"));
      assertEquals("SUCCESS\n", d.client("root", HOST + ":unblocktfauser:u1"));
      // Unblocking a user who is already allowed reports FAILED.
      assertEquals("FAILED\n", d.client("root", HOST + ":unblocktfauser:u1"));
      assertEquals("SUCCESS\n", d.client("root", HOST + ":removetfauser:g1"));
      assertEquals("u1!USER!true\nDONE\n", d.client("root", HOST + ":listtfausers"));
      assertEquals("SUCCESS\n", d.client("root", HOST + ":resettfausers"));
      // A reset replaces the list with the three default entries.
      assertEquals("oracle!USER!true\ndba!GROUP!true\nasmadmin!GROUP!true\nDONE\n", d.client("root", HOST + ":listtfausers"));
      assertEquals("SUCCESS\n", d.client("root", HOST + ":updatetfalogsize:5242880"));
      assertEquals("SUCCESS\n", d.client("root", HOST + ":updatetfalogcount:3"));
      // The size is given in bytes and stored in megabytes: 5242880 / 1048576 = 5.
      assertEquals("5", d.setting("maxLogSize"));
      assertEquals("3", d.setting("maxLogCount"));
    }
  }

  @Test
  void allowedUserIsServedAndOthersAreTurnedAway() throws Exception {
    try (RunningDaemon d = new RunningDaemon(dir, "h", null).start()) {
      d.client("root", HOST + ":addtfauser:u1");
      assertEquals("TFA Version : 1.0\nDONE\n", d.client("u1", HOST + ":checkversion"));
      assertEquals(d.home + "\nDONE\n", d.client("u1", HOST + ":printtfahome"));
      assertEquals("u1!USER!true\nDONE\n", d.client("u1", HOST + ":listtfausers"));
      // A non-root user may run read commands but is refused settings changes.
      assertEquals("User 'u1' does not have permissions to run this command.\nFAILED\n",
          d.client("u1", HOST + ":updatetfalogcount:7"));
      // The refused change never reaches the config file, so the key is still absent.
      assertEquals(null, d.setting("maxLogCount"));
      d.client("root", HOST + ":blocktfauser:u1");
      assertEquals(DENIED, d.client("u1", HOST + ":checkversion"));
      d.client("root", HOST + ":removetfauser:u1");
      // A removed user is turned away the same way as a blocked one.
      assertEquals(DENIED, d.client("u1", HOST + ":checkversion"));
    }
  }

  @Test
  void keysMadeAtStartServeAUserAndAForeignOrUnencryptedKeyIsTurnedAway() throws Exception {
    RunningDaemon d = new RunningDaemon(dir, "h", null);
    // Users are stored directly in the entity store before the start, so the daemon finds them
    // when it begins.
    EntityStore store = new EntityStore(new Environment(d.home.resolve("internal/db").toFile()), "TFAStore");
    store.getPrimaryIndex(String.class, TFAUser.class).put(new TFAUser("u1", "USER", true));
    store.getPrimaryIndex(String.class, TFAUser.class).put(new TFAUser("u2", "USER", true));
    try (RunningDaemon running = d.start()) {
      // the keys are made after the acceptors start
      for (int i = 0; i < 40 && !Files.exists(d.home.resolve(".u2/u2_mykey.rsa.pub")); i++) {
        Thread.sleep(250);
      }
      assertEquals("TFA Version : 1.0\nDONE\n", d.client("u1", HOST + ":checkversion"));
      // u1 now presents u2's key, which does not match u1, so the daemon denies u1 and records the
      // reason in out.txt.
      Files.copy(d.home.resolve(".u2/u2_mykey.rsa.pub"), d.home.resolve(".u1/u1_mykey.rsa.pub"),
          java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      assertEquals(DENIED, d.client("u1", HOST + ":checkversion"));
      assertTrue(Files.readString(d.home.resolve("out.txt")).contains("Access Denied. User is a not valid"));
      // u2's own key still works after its file was copied.
      assertEquals("TFA Version : 1.0\nDONE\n", d.client("u2", HOST + ":checkversion"));
      // the key file as it is, not encrypted with the key: the line does not decrypt
      try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), d.port)) {
        // The timeout makes a daemon that never replies fail the test instead of hanging it.
        socket.setSoTimeout(20000);
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        out.println("------reqUser=u2------\n" + Files.readString(d.home.resolve(".u2/u2_mykey.rsa.pub")).trim());
        out.println("------finished_keyfile------\n" + HOST + ":checkversion");
        // A null first line means the daemon closed the connection without sending any reply.
        assertEquals(null, new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
      }
    }
  }
}
