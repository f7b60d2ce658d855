/*
 * Opens client connections to a daemon, either TLS from a JKS store or a plain socket. Every
 * failure is traced at level 2 and gives null, so callers must check for null. The TLS method
 * catches every exception, so its throws clause never takes effect. It uses one store for both the
 * key it presents and the certificates it trusts.
 */
package oracle.rat.tfa.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/** Connections to a TFA daemon; each method gives null when no connection could be made. */
public class SocketManager {

  /** SSL with one key store that holds this side's key and the certificates it trusts. */
  public static SSLSocket getSecureSocketConnection(String host, int port, String trustStore, String trustStorePassword)
      throws IOException {
    // Passes one password both for opening the store and for recovering its key.
    return getSecureSocketConnection(host, port, trustStore, trustStorePassword, trustStorePassword);
  }

  public static SSLSocket getSecureSocketConnection(String host, int port, String keyStore, String keyPassword,
      String trustStorePassword) throws IOException {
    try {
      KeyStore store = KeyStore.getInstance("JKS");
      FileInputStream in = new FileInputStream(keyStore);
      // The store is opened with the trust store password, while the key inside it is recovered
      // with keyPassword.
      store.load(in, trustStorePassword.toCharArray());
      in.close();
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, keyPassword.toCharArray());
      TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(store);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
      SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
      // The handshake is forced here, so a certificate or password mismatch gives null now instead
      // of failing at the caller's first read or write.
      socket.startHandshake();
      return socket;
    } catch (Exception e) {
      Output.printTrace("SocketManager : no SSL connection to " + host + ":" + port + " : " + e, 2);
      return null;
    }
  }

  public static Socket getSocketConnection(String host, int port) throws IOException {
    try {
      return new Socket(host, port);
    } catch (IOException e) {
      Output.printTrace("SocketManager : no connection to " + host + ":" + port + " : " + e, 2);
      return null;
    }
  }
}
