/*
 * Reads the registered Dom0 host from the first line of a file in the internal directory; a
 * missing file, an unreadable file or a blank first line gives null, any other name comes back
 * trimmed.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import oracle.rat.tfa.util.Properties;

/** The Exadata Dom0 host this node is registered with: the first line of internal/exadom0host.txt. */
public class ExaDom0RegistryManager {

  /** The registered host, or null when there is none. */
  public static String getRegisteredExaDom0Host() {
    File file = new File(Properties.internalDir, "exadom0host.txt");
    String host = null;
    if (file.exists()) {
      try {
        BufferedReader in = new BufferedReader(new FileReader(file));
        host = in.readLine();
        in.close();
      } catch (IOException e) {
        return null;
      }
    }
    return host == null || host.trim().equals("") ? null : host.trim();
  }
}
