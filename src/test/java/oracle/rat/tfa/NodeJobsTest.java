/*
 * Starts TFAMain daemons as separate JVMs on throwaway copies of tfa_home and drives them over
 * plain sockets and through bin/tfactl. Each test calls home to copy the skeleton with a node type
 * and fresh ports. It then calls start, which launches a daemon and waits for its startup line,
 * and stop, which writes "stop" to the status file and waits for the process to exit. The Dom0
 * tests speak the colon-separated private protocol line by line. The certificate test checks
 * generated key stores by opening a mutual TLS connection, and the last two tests run tfactl
 * subcommands with no daemon at all.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HexFormat;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.util.SocketManager;

/** The ODA private connection and tfactl's subcommands, on daemons run from copies of tfa_home. */
class NodeJobsTest {

  /**
   * Paths under a home of the three files a guest uploads, in upload order; the Dom0 test compares
   * each received array with the file at the same index.
   */
  private static final String[] FILES = {"internal/ssl.properties", "server.jks", "client.jks"};

  @TempDir
  Path dir;

  @Test
  void dom0AnswersThePrivateProtocolAndStopsListeningOnceAHostIsAdded() throws Exception {
    // Picked before the daemon runs and written as privatePort, so the test knows where the Dom0
    // listens.
    int port = freePort();
    Path home = home("dom0", "ODADom0", port);
    // a tfactl that only records what it is asked, so that sslrestart leaves the daemon running
    Files.writeString(home.resolve("bin/tfactl"), "#!/bin/sh\necho \"$@\" >> " + home + "/tfactl.calls\n");
    // stopped once while the private port is open, then started again on the status file's "stopped"
    stop(home, start(home));
    Process daemon = start(home);
    try {
      // Requests are single lines of the form host:action[:args], and each reply is read back line
      // by line.
      Socket probe = new Socket("127.0.0.1", port);
      PrintWriter out = new PrintWriter(probe.getOutputStream(), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(probe.getInputStream()));
      out.println("guest1:nosuch");
      // An unknown action is answered with two lines, a message and then FAIL.
      assertEquals("Unknown Action received", in.readLine());
      assertEquals("FAIL", in.readLine());
      out.println("guest1:checkPrivateConnAcceptor");
      assertEquals("CheckOK", in.readLine());
      // After checkPrivateConnAcceptor the Dom0 closes the connection, so the next read hits end
      // of stream.
      assertEquals(null, in.readLine());
      // a guest that drops the connection while its first file is on the way: no DONE, nothing kept
      Socket dropped = new Socket("127.0.0.1", port);
      // The sizes of the three files follow the action, separated by "!", in the order of FILES;
      // here they are 9, 1 and 1 bytes.
      new PrintWriter(dropped.getOutputStream(), true).println("guest1:recieveFile:9!1!1");
      in = new BufferedReader(new InputStreamReader(dropped.getInputStream()));
      // NOTEXIST means the Dom0 holds no copy yet and waits for the bytes.
      assertEquals("NOTEXIST", in.readLine());
      // Only 6 of the 9 announced bytes are sent before output is shut, so no file is ever
      // complete.
      dropped.getOutputStream().write("sslKey".getBytes());
      dropped.shutdownOutput();
      assertEquals(null, in.readLine());
      // The first file is a properties text with sslKey=1; the other two have different sizes, so
      // a swapped order or a short write shows in the byte comparison.
      byte[][] files = {"sslKey=1\n".getBytes(), random(20000), random(3000)};
      Socket socket = new Socket("127.0.0.1", port);
      out = new PrintWriter(socket.getOutputStream(), true);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // Announces the sizes 9, 20000 and 3000 for this upload.
      out.println("guest1:recieveFile:" + files[0].length + "!" + files[1].length + "!" + files[2].length);
      assertEquals("NOTEXIST", in.readLine());
      for (byte[] file : files) {
        socket.getOutputStream().write(file);
        // The loop waits for each DONE before it writes the next file's bytes.
        assertEquals("DONE", in.readLine());
      }
      out.println("guest1:recieveFile:1!1!1");
      // The sizes 1!1!1 do not match the stored files, yet the answer is EXIST, so the answer
      // depends on the files being present and not on their lengths.
      assertEquals("EXIST", in.readLine());
      // addhost carries the guest's host name and a cookie; on SUCCESS the Dom0 runs sslrestart
      // through bin/tfactl, which lands in tfactl.calls.
      out.println("guest1:addhost:guest1:cookie-1");
      assertEquals("SUCCESS", in.readLine());
      socket.close();
      // Each stored file equals the full upload, not the six bytes of the dropped connection.
      for (int i = 0; i < 3; i++) {
        assertArrayEquals(files[i], Files.readAllBytes(home.resolve(FILES[i])));
      }
      // Exactly one recorded call, with no further arguments.
      assertEquals("sslrestart\n", Files.readString(home.resolve("tfactl.calls")));
      // Once a host has been added the Dom0 closes its private listener; the pause gives it time,
      // and after that a connection is refused.
      Thread.sleep(3000);
      assertThrows(IOException.class, () -> new Socket("127.0.0.1", port));
    } finally {
      stop(home, daemon);
    }
  }

  @Test
  void vmGuestHandsItsKeyStoresToTheDom0AndJoinsIt() throws Exception {
    int port = freePort();
    Path dom0 = home("dom0", "ODADom0", port);
    // A tfactl that does nothing, so the sslrestart that follows addhost leaves the Dom0 running.
    Files.writeString(dom0.resolve("bin/tfactl"), "#!/bin/sh\n");
    Path guest = home("guest", "ODAVMGuest", port);
    // Random bytes stand for the guest's key stores; the test only checks that they arrive
    // unchanged.
    for (String file : FILES) {
      Files.write(guest.resolve(file), random(9000));
    }
    Process dom0Daemon = start(dom0);
    Process guestDaemon = start(guest);
    try {
      Path log = dom0.resolve("log/tfa.log");
      // Polls up to 50 times at 200 ms, about 10 seconds, for the Dom0 log to mention addhost.
      for (int i = 0; i < 50 && !(Files.exists(log) && Files.readString(log).contains("addhost")); i++) {
        Thread.sleep(200);
      }
      // The logged arguments are a host name and a 36-character cookie of hex digits and hyphens,
      // the form of a UUID string.
      assertTrue(Files.readString(log).matches("(?s).*actionArgs in addhost: [^:]+:[-0-9a-f]{36}\n.*"));
      for (String file : FILES) {
        assertArrayEquals(Files.readAllBytes(guest.resolve(file)), Files.readAllBytes(dom0.resolve(file)));
      }
    } finally {
      // The guest is stopped before the Dom0 it talks to.
      stop(guest, guestDaemon);
      stop(dom0, dom0Daemon);
    }
  }

  @Test
  void generatecertsMakesStoresForAMutualSslConnection() throws Exception {
    // No daemon is started here, so the private port written to config is never bound.
    Path home = home("certs", "", 1);
    // generatecerts runs as its own tfactl process and must exit with status 0.
    assertEquals(0, tfactl(home, "generatecerts", home.toString(), System.getProperty("java.home"), "0").waitFor());
    java.util.Properties ssl = new java.util.Properties();
    ssl.load(Files.newInputStream(home.resolve("internal/ssl.properties")));
    assertEquals("1", ssl.getProperty("sslKey"));
    // ssl.properties holds the store passwords encrypted as hex; decrypt turns them back into
    // text.
    String serverPassword = decrypt(ssl.getProperty("serverKeyStorePass"));
    KeyStore server = KeyStore.getInstance("JKS");
    server.load(Files.newInputStream(Path.of(ssl.getProperty("serverCert"))), serverPassword.toCharArray());
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(server, serverPassword.toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    // The server store serves as both key store and trust store, so it must also hold a
    // certificate that the client's key can be checked against.
    trust.init(server);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    // Port 0 lets the system pick any free port.
    SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
    // The handshake fails unless the client presents a key that the server store trusts.
    listener.setNeedClientAuth(true);
    // Accepts a single connection on a background thread, writes CheckOK and closes.
    new Thread(() -> {
      try (Socket accepted = listener.accept()) {
        new PrintWriter(accepted.getOutputStream(), true).println("CheckOK");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }).start();
    String clientPassword = decrypt(ssl.getProperty("clientKeyStorePass"));
    // The decrypted client password is given as both the store and the key password.
    SSLSocket client = SocketManager.getSecureSocketConnection("localhost", listener.getLocalPort(),
        ssl.getProperty("clientCert"), clientPassword, clientPassword);
    // Reading completes the handshake, so receiving CheckOK shows that both sides accepted each
    // other's certificates.
    assertEquals("CheckOK", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
    listener.close();
  }

  @Test
  void sslrestartStopsTheDaemonAndStartsItAgain() throws Exception {
    Path home = home("restart", "", freePort());
    // Fills jlib with the test's own classpath: jars are copied as they are, and class directories
    // are packed with the jar tool into tfa.jar.
    Path jlib = Files.createDirectories(home.resolve("jlib"));
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      if (entry.endsWith(".jar")) {
        Files.copy(Path.of(entry), jlib.resolve(Path.of(entry).getFileName()));
      } else {
        new ProcessBuilder("jar", "cf", jlib.resolve("tfa.jar").toString(), "-C", entry, ".").start().waitFor();
      }
    }
    Process daemon = start(home);
    // sslrestart makes the running daemon exit and a new one start.
    tfactl(home, "sslrestart").waitFor();
    // The first daemon must end on its own.
    daemon.waitFor();
    // The restarted daemon writes to log/tfamain.out and not to out.txt, so the wait is on that
    // file.
    waitForStart(home.resolve("log/tfamain.out"));
    // The pid file names the new process, which must differ from the one the test started.
    long pid = Long.parseLong(Files.readString(home.resolve("internal/.pidfile")).trim());
    assertNotEquals(daemon.pid(), pid);
    ProcessHandle restarted = ProcessHandle.of(pid).orElseThrow();
    // The restarted daemon is not a child of the test, so it is stopped through the status file
    // and awaited through its ProcessHandle.
    Files.writeString(home.resolve("internal/.statusfile"), "stop\n");
    restarted.onExit().get();
  }

  @Test
  void executecommandRunsTheCommandOnThisHostOnly() throws Exception {
    Path home = home("exec", "", 1);
    // With this host's name, the command runs here and its output comes back on tfactl's standard
    // output.
    Process local = tfactl(home, "executecommand", java.net.InetAddress.getLocalHost().getHostName(), "echo ran here");
    assertEquals("ran here", new String(local.getInputStream().readAllBytes()).trim());
    // With another node's name, tfactl exits with 1 and the touch never runs.
    Process remote = tfactl(home, "executecommand", "othernode", "touch " + home + "/ran");
    assertEquals(1, remote.waitFor());
    assertTrue(!Files.exists(home.resolve("ran")));
  }

  /** A copy of tfa_home with free ports of its own; a guest points at the Dom0's private port. */
  private Path home(String name, String nodeType, int privatePort) throws Exception {
    Path home = dir.resolve(name);
    // Copies the tfa_home skeleton from the working directory.
    new ProcessBuilder("cp", "-r", "tfa_home", home.toString()).start().waitFor();
    // Appended so the skeleton's existing setup lines stay; an empty type is used by tests that
    // are about neither Dom0 nor guest.
    Files.writeString(home.resolve("tfa_setup.txt"), "NODE_TYPE=" + nodeType + "\n", java.nio.file.StandardOpenOption.APPEND);
    // Replaces config.properties, and each freePort call gives the home ports of its own.
    Files.writeString(home.resolve("internal/config.properties"), "port=" + freePort() + "\nnonRootPort=" + freePort()
        + "\nprivatePort=" + privatePort + "\nprivateHost=127.0.0.1\notherTraceLevel=3\n");
    return home;
  }

  /**
   * The socket is closed on return, so the port is free again for a daemon to bind.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static Process start(Path home) throws Exception {
    // The daemon runs on the test's classpath, with standard output and errors together in
    // out.txt.
    Process daemon = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "oracle.rat.tfa.TFAMain",
        home.toString()).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
    waitForStart(home.resolve("out.txt"));
    return daemon;
  }

  private static void waitForStart(Path out) throws Exception {
    // Polls up to 50 times at 200 ms, about 10 seconds, for "Starting TFAPurgeManager"; on timeout
    // it returns quietly, so a slow start shows up as a later failure.
    for (int i = 0; i < 50 && !(Files.exists(out) && Files.readString(out).contains("Starting TFAPurgeManager")); i++) {
      Thread.sleep(200);
    }
  }

  private static void stop(Path home, Process daemon) throws Exception {
    // Writing stop to the status file is what ends the daemon, and waitFor blocks with no timeout
    // until it has exited.
    Files.writeString(home.resolve("internal/.statusfile"), "stop\n");
    daemon.waitFor();
  }

  private static Process tfactl(Path home, String... args) throws IOException {
    // The home's bin/tfactl script goes first, followed by the arguments in order.
    String[] command = new String[args.length + 1];
    command[0] = home.resolve("bin/tfactl").toString();
    System.arraycopy(args, 0, command, 1, args.length);
    return new ProcessBuilder(command).start();
  }

  private static byte[] random(int size) {
    byte[] bytes = new byte[size];
    // Seeded with the size, so the same size gives the same bytes on every run and files of
    // different sizes differ.
    new Random(size).nextBytes(bytes);
    return bytes;
  }

  /** As EncryptionUtil.decrypt reads the passwords. */
  private static String decrypt(String hex) throws Exception {
    // AES/ECB with PKCS5 padding and a fixed key, the same as RunningDaemon.encrypt, applied to
    // hex text.
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex("7c9bae9e346531f53eb5f766b167f530"), "AES"));
    return new String(cipher.doFinal(HexFormat.of().parseHex(hex)));
  }
}
