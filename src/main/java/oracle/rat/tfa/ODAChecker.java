/*
 * run() polls the Dom0 until isDom0Listening() gets CheckOK, then joinDom0() sends over one
 * connection the three key store files, when all exist, followed by the addhost request with this
 * node's cookie. Every request is one "host:command" line and every answer one line read back. The
 * loop ends after a join, on an interrupt, or once PrivateConnAcceptor.isStopping() reports the
 * local daemon stopping.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.UUID;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Runs on an ODA VM guest: the guest's side of the private connection to the Dom0 (privateHost and
 * privatePort of the settings). Once the Dom0's acceptor answers, it hands over this node's
 * ssl.properties and key stores, when it has them, and joins the Dom0 with its cookie. Until then
 * it tries every 30 seconds, as long as TFAMain runs.
 */
public class ODAChecker implements Runnable {

  public void run() {
    String me = new Host().getHostname().trim();
    for (int i = 0; !PrivateConnAcceptor.isStopping(); i++) {
      // The loop ticks every 2 s and tries only on every 15th tick, i.e. every 30 s (i=0 at once,
      // i=15 after 30 s), but checks isStopping() on every tick.
      if (i % 15 == 0) {
        try {
          if (isDom0Listening(me)) {
            joinDom0(me);
            // A join that completes ends the thread whatever the replies were; one that throws
            // IOException is retried on a later attempt.
            return;
          }
        } catch (IOException e) {
          Output.printTrace("ODAChecker : Dom0 not reached : " + e, 3);
        }
      }
      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  private Socket connect() throws IOException {
    Socket socket = new Socket(Global.getPrivateHost(), Global.getPrivatePort());
    // A 60 s read timeout keeps readLine() from blocking for ever on a silent Dom0.
    socket.setSoTimeout(60000);
    return socket;
  }

  private boolean isDom0Listening(String me) throws IOException {
    Socket socket = connect();
    new PrintWriter(socket.getOutputStream(), true).println(me + ":checkPrivateConnAcceptor");
    String reply = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    socket.close();
    return "CheckOK".equals(reply);
  }

  /** Each file is sent only after the answer to the one before, as the Dom0 reads them raw. */
  private void joinDom0(String me) throws IOException {
    Socket socket = connect();
    OutputStream raw = socket.getOutputStream();
    PrintWriter out = new PrintWriter(raw, true);
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    File[] files = {new File(Properties.internalDir, "ssl.properties"), new File(Properties.tfaHome, "server.jks"),
        new File(Properties.tfaHome, "client.jks")};
    if (files[0].exists() && files[1].exists() && files[2].exists()) {
      // The three sizes let the receiver split the raw bytes that follow into files; those are
      // sent only when the reply is NOTEXIST.
      out.println(me + ":recieveFile:" + files[0].length() + "!" + files[1].length() + "!" + files[2].length());
      String reply = in.readLine();
      if ("NOTEXIST".equals(reply)) {
        for (File file : files) {
          raw.write(Files.readAllBytes(file.toPath()));
          raw.flush();
          reply = in.readLine();
        }
      }
      LogFile.writeLog("ODAChecker : key stores to the Dom0 : " + reply);
    }
    // addhost is sent whether or not key stores were sent.
    out.println(me + ":addhost:" + me + ":" + getCookie(me));
    LogFile.writeLog("ODAChecker : addhost on the Dom0 : " + in.readLine());
    socket.close();
  }

  /** This node's cookie; a node that has none yet gets a new one. */
  private String getCookie(String me) {
    TFACookieDA cookies = new TFACookieDA();
    // pIdx is keyed by host name; a new cookie is stored before it is sent, so a later join sends
    // the same value.
    TFACookie cookie = cookies.pIdx.get(me);
    if (cookie == null) {
      cookie = new TFACookie(me);
      cookie.setCookie(UUID.randomUUID().toString());
      cookies.pIdx.put(cookie);
    }
    return cookie.getCookie();
  }
}
