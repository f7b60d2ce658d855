/*
 * Owns the single repository directory under the TFA home and compares its on-disk size in whole
 * megabytes with repositorySizeMB. checkRepositoryIsOpen measures the directory and caches the
 * result in a flag. isRepositoryOpen, printRepository and the cross-node check read that flag
 * without measuring again. Other TFA hosts are asked over an SSL socket, and their replies are
 * read until a DONE line.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import org.apache.commons.io.FileUtils;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * The repository the collections are written to, <tfa_home>/repository. It closes when its size
 * reaches the maximum size and opens again when it falls below it.
 */
public class RepositoryManager {

  /**
   * The instance is created lazily under the class lock, so the directory is made on the first
   * getInstance call.
   */
  private static RepositoryManager instance;

  private final File directory;
  /**
   * Starts true and changes only in checkRepositoryIsOpen. Until that method runs, the repository
   * reports open whatever its size.
   */
  private volatile boolean open = true;

  private RepositoryManager() {
    directory = new File(Properties.tfaHome, "repository");
    directory.mkdirs();
  }

  public static synchronized RepositoryManager getInstance() {
    if (instance == null) {
      instance = new RepositoryManager();
    }
    return instance;
  }

  public String getDirectory() {
    return directory.getAbsolutePath();
  }

  public long getMaxSizeMegabytes() {
    return Global.getRepositorySizeMB();
  }

  public long getCurrentSizeMegabytes() {
    // Integer division truncates, so 1,572,863 bytes counts as 1 MB.
    return FileUtils.sizeOfDirectory(directory) / (1024 * 1024);
  }

  /** Measures the repository and opens or closes it. */
  public boolean checkRepositoryIsOpen() {
    // The repository closes once the size reaches the maximum. With the default 10240, a 10240 MB
    // repository is closed and a 10239 MB one is open.
    open = getCurrentSizeMegabytes() < getMaxSizeMegabytes();
    return open;
  }

  public boolean isRepositoryOpen() {
    return open;
  }

  /**
   * Null when the repository is open on this host and on each other TFA host named in nodes;
   * otherwise the first host whose repository is closed.
   */
  public static String checkRepositoryIsOpenInNodes(String nodes) {
    String localHost = new Host().getHostname().trim();
    // Uses the cached flag, so the local answer is only as current as the last
    // checkRepositoryIsOpen call.
    if (!getInstance().isRepositoryOpen()) {
      return localHost;
    }
    for (String host : TFAHost.getHostsInTFA()) {
      // A host counts as named when its name occurs anywhere in the nodes string, and a null nodes
      // asks no remote host.
      if (!host.equalsIgnoreCase(localHost) && nodes != null && nodes.contains(host)) {
        try {
          SSLSocket socket = SocketManager.getSecureSocketConnection(host, Global.getSocketPort(),
              Properties.trustStore, Properties.trustStorePassword);
          if (socket == null) {
            // An unreachable host is skipped and so treated as open.
            continue;
          }
          new PrintWriter(socket.getOutputStream(), true).println(localHost + ":checkrepositoryisopen");
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          String line;
          boolean closed = false;
          // Any line reading exactly "Repository is full and closed" marks the host closed.
          // Reading stops at DONE or at end of stream.
          while ((line = in.readLine()) != null && !line.equals("DONE")) {
            closed |= line.equals("Repository is full and closed");
          }
          socket.close();
          if (closed) {
            return host;
          }
        } catch (IOException e) {
          // A host that fails mid-conversation is also treated as open, and the loop moves on.
          Output.printTrace("RepositoryManager : cannot ask " + host + " about its repository", 1);
        }
      }
    }
    return null;
  }

  public void printRepository(PrintWriter out) {
    // The fields are joined by '!'. The state comes from the cached flag, while the current size
    // is measured at print time, so the two can disagree.
    out.println(new Host().getHostname().trim() + "!" + getDirectory() + "!" + (open ? "OPEN" : "CLOSED")
        + "!" + getCurrentSizeMegabytes() + "!" + getMaxSizeMegabytes());
  }
}
