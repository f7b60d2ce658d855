/*
 * Builds a TLS server socket from the daemon's JKS key store, which serves as both key store and
 * trust store, binds it to this host's name on the SSL port, and passes it to accept().
 * NonRootConnectionAcceptor uses the same accept() for its plain socket, so every connection of
 * either kind gets its own NonRootMessageHandler thread, told whether it is secure.
 */
package oracle.rat.tfa;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Accepts the SSL connections of root clients and other nodes on this host's SSL port. The
 * daemon's key store (internal/ssl.properties) holds its key and the client certificates it
 * trusts; a client must show one.
 */
public class ConnectionAcceptor implements Runnable {

  public void run() {
    try {
      char[] password = Properties.serverKeyStorePassword.toCharArray();
      KeyStore store = KeyStore.getInstance("JKS");
      FileInputStream in = new FileInputStream(Properties.serverKeyStore);
      // One password opens both the store and the private key inside it (see keys.init below).
      store.load(in, password);
      in.close();
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, password);
      TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(store);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
      SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(
          Global.getSocketPort(), 50, InetAddress.getByName(new Host().getHostname().trim()));
      // With client authentication required, the handshake fails for any client whose certificate
      // the trust store does not accept.
      server.setNeedClientAuth(true);
      accept(server, true);
    } catch (Exception e) {
      // Any failure, a missing key store setting included, ends this thread after printing the
      // reason.
      Output.print("ConnectionAcceptor : no SSL connections accepted : "
          + (Properties.serverKeyStore == null ? "no internal/ssl.properties" : e.toString()));
    }
  }

  /** Runs a message handler thread for each connection until this thread is interrupted. */
  static void accept(ServerSocket server, boolean secure) throws IOException {
    // A 1 s accept timeout lets the loop see an interrupt within about a second, since a blocking
    // ServerSocket.accept() does not react to interrupts.
    server.setSoTimeout(1000);
    try {
      while (!Thread.currentThread().isInterrupted()) {
        try {
          new Thread(new NonRootMessageHandler(server.accept(), secure)).start();
        } catch (SocketTimeoutException e) {
          // look at the interrupt flag again
        }
      }
    } finally {
      server.close();
    }
  }
}
