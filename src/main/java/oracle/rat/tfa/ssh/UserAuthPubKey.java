package oracle.rat.tfa.ssh;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/** Tells whether two public key files hold the key of the same key pair (the comment aside). */
public class UserAuthPubKey {

  public boolean sameKeyPairPub(String storedPub, String receivedPub) throws IOException {
    String stored = keyOf(storedPub);
    return stored != null && stored.equals(keyOf(receivedPub));
  }

  /** "<type> <base64>" of the key file's first line, or null. */
  private static String keyOf(String path) throws IOException {
    if (!new File(path).exists()) {
      return null;
    }
    BufferedReader in = new BufferedReader(new FileReader(path));
    String line = in.readLine();
    in.close();
    String[] fields = line == null ? new String[0] : line.trim().split("\\s+");
    return fields.length < 2 ? null : fields[0] + " " + fields[1];
  }
}
