/*
 * Sets up and runs one daemon from a copy of tfa_home and target/classes, with its own ports in
 * config.properties. The first node gets fresh RSA key stores made with keytool and listed in
 * ssl.properties. A node built with a peer reuses the peer's SSL port and copies its stores and
 * its ssl.properties, with paths rewritten. prefix and options must be filled before start, since
 * java builds every daemon and client command from them. start waits until a root client gets
 * CheckOK, and close kills the process.
 */
package oracle.rat.tfa;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import oracle.rat.tfa.entity.Host;

/**
 * A daemon run from a copy of tfa_home, with key stores made by keytool and internal/ssl.properties
 * as the README makes them, and the client run from the copy's jlib.
 */
class RunningDaemon implements AutoCloseable {

  /**
   * This host's trimmed name.
   */
  static final String HOST = new Host().getHostname().trim();
  final Path home;
  /**
   * SSL port used by root clients; port is the loopback port used by other users.
   */
  final int sslPort;
  final int port;
  /** Put before the daemon's and the clients' command, and JVM options of both. */
  final List<String> prefix = new ArrayList<String>();
  final List<String> options = new ArrayList<String>();
  /**
   * Set by start, and close relies on it.
   */
  Process process;

  /** Another node shares the SSL port and the key stores of its peer. */
  RunningDaemon(Path dir, String name, RunningDaemon peer) throws Exception {
    home = dir.resolve(name);
    run("cp", "-r", "tfa_home", home.toString());
    run("cp", "-r", "target/classes", Files.createDirectories(home.resolve("jlib")).resolve("classes").toString());
    // Nodes that share a peer also share its SSL port.
    sslPort = peer == null ? freePort() : peer.sslPort;
    port = freePort();
    Files.writeString(home.resolve("internal/config.properties"), "port=" + sslPort + "\nnonRootPort=" + port + "\nprivatePort=" + freePort() + "\n");
    if (peer != null) {
      // A shell expands the glob, copying every .jks file from the peer.
      run("sh", "-c", "cp " + peer.home + "/*.jks " + home);
      Files.writeString(home.resolve("internal/ssl.properties"),
          Files.readString(peer.home.resolve("internal/ssl.properties")).replace(peer.home.toString(), home.toString()));
      // A peer-built node skips key generation.
      return;
    }
    // The client trust store password is the client key store password, since the client store
    // also holds the server certificate.
    String ssl = "sslKey=1\nclientTrustStorePass=" + encrypt("clientpw") + "\n";
    for (String side : new String[] {"server", "client"}) {
      // One self-signed RSA key pair per side; the store and key password are the side followed by
      // pw.
      keytool("-genkeypair", "-keyalg", "RSA", "-alias", side, "-dname", "CN=" + side, "-keypass", side + "pw", "-keystore", store(side), "-storepass", side + "pw");
      keytool("-exportcert", "-alias", side, "-file", store(side) + ".cer", "-keystore", store(side), "-storepass", side + "pw");
      ssl += side + "Cert=" + store(side) + "\n" + side + "KeyStorePass=" + encrypt(side + "pw") + "\n";
    }
    // Each store imports the other side's certificate, so either side trusts the other for mutual
    // TLS.
    keytool("-importcert", "-noprompt", "-alias", "client", "-file", store("client") + ".cer", "-keystore", store("server"), "-storepass", "serverpw");
    keytool("-importcert", "-noprompt", "-alias", "server", "-file", store("server") + ".cer", "-keystore", store("client"), "-storepass", "clientpw");
    Files.writeString(home.resolve("internal/ssl.properties"), ssl);
  }

  RunningDaemon start() throws Exception {
    process = new ProcessBuilder(java("oracle.rat.tfa.TFAMain", home.toString())).redirectErrorStream(true)
        .redirectOutput(home.resolve("out.txt").toFile()).start();
    // Polls up to 40 times at 250 ms, about 10 seconds; a bare root client prints CheckOK once the
    // daemon is up, and start returns even on timeout.
    for (int i = 0; i < 40 && !client("root").equals("CheckOK\n"); i++) {
      Thread.sleep(250);
    }
    return this;
  }

  /** Runs the client as the user (root over SSL, others on the loopback port); its output. */
  String client(String user, String... args) throws Exception {
    // user.name sets who the client runs as; root goes to the SSL port.
    List<String> command = java("-Duser.name=" + user, "oracle.rat.tfa.CommandLine", "-tfaHome", home.toString(), "-port",
        "" + (user.equals("root") ? sslPort : port));
    command.addAll(Arrays.asList(args));
    // Errors are discarded, so only standard output is returned.
    Process client = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String out = new String(client.getInputStream().readAllBytes());
    client.waitFor();
    return out;
  }

  String setting(String key) throws Exception {
    java.util.Properties settings = new java.util.Properties();
    // Reads the file as it is now, including values the daemon has written.
    settings.load(Files.newInputStream(home.resolve("internal/config.properties")));
    return settings.getProperty(key);
  }

  public void close() throws Exception {
    process.destroyForcibly().waitFor();
  }

  /** The client finds a user's key two directories above its classes: jlib/classes. */
  private List<String> java(String... args) {
    // Command order: prefix, java, options, a classpath with jlib/classes first, then the
    // arguments.
    List<String> command = new ArrayList<String>(prefix);
    command.add("java");
    command.addAll(options);
    command.addAll(List.of("-cp", home.resolve("jlib/classes") + File.pathSeparator + System.getProperty("java.class.path")));
    command.addAll(Arrays.asList(args));
    return command;
  }

  private String store(String side) {
    return home.resolve(side + ".jks").toString();
  }

  private static void keytool(String... args) throws Exception {
    List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/keytool"));
    command.addAll(Arrays.asList(args));
    run(command.toArray(new String[0]));
  }

  static void run(String... command) throws Exception {
    // Output is discarded and the exit status ignored.
    new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
  }

  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** A password as ssl.properties holds it. */
  private static String encrypt(String password) throws Exception {
    // The same cipher and key as the tests' decrypt, hex-encoded.
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex("7c9bae9e346531f53eb5f766b167f530"), "AES"));
    return HexFormat.of().formatHex(cipher.doFinal(password.getBytes()));
  }
}
