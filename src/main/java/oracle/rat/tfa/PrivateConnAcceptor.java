/*
 * Listens on the private port on loopback and starts a daemon PrivateIPMessageHandler thread per
 * connection. The 2 s accept timeout lets the loop recheck the public listening flag and
 * isStopping(), which ODAChecker also polls.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Accepts the plain connections of the private network on an ODA Dom0 (here bound to loopback)
 * and runs a PrivateIPMessageHandler for each. It stops once a host was added (listening turns
 * false) or TFAMain stops.
 */
public class PrivateConnAcceptor implements Runnable {

  /**
   * Shared across threads, hence volatile; once false, the accept loop ends within about 2 s.
   */
  public static volatile boolean listening = true;

  public void run() {
    ServerSocket serverSocket = null;
    try {
      serverSocket = new ServerSocket(Global.getPrivatePort(), 50, InetAddress.getLoopbackAddress());
      serverSocket.setSoTimeout(2000);
      LogFile.writeLog("PrivateConnAcceptor : listening on port " + Global.getPrivatePort());
      // isStopping() rereads the status file on every turn, at least every 2 s.
      while (listening && !isStopping()) {
        try {
          Socket socket = serverSocket.accept();
          Thread handler = new Thread(new PrivateIPMessageHandler(socket), "PrivateIPMessageHandler");
          // Daemon handler threads do not keep the JVM alive.
          handler.setDaemon(true);
          handler.start();
        } catch (SocketTimeoutException e) {
          // check again whether to go on listening
        }
      }
      LogFile.writeLog("PrivateConnAcceptor : stopped listening");
    } catch (IOException e) {
      Output.printTrace("PrivateConnAcceptor : " + e, 1);
    } finally {
      try {
        if (serverSocket != null) {
          serverSocket.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * True once the status file says stop, or stopped, written since this JVM started: TFAMain is
   * shutting down or gone. The stopped of an earlier run does not count.
   */
  static boolean isStopping() {
    try {
      BufferedReader in = new BufferedReader(new FileReader(Properties.statusFileName));
      String status = in.readLine();
      in.close();
      // && binds tighter than ||, so an empty status file counts as stopping at once, while a
      // status starting with stop counts only if the file was modified at or after this JVM's
      // start. Example: stopped left by an earlier run, file older than the start, gives false.
      return status == null || status.trim().toLowerCase().startsWith("stop")
          && new File(Properties.statusFileName).lastModified() >= ManagementFactory.getRuntimeMXBean().getStartTime();
    } catch (IOException e) {
      // A missing or unreadable status file also counts as stopping.
      return true;
    }
  }
}
