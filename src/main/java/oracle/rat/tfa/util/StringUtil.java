/*
 * Replaces every character other than a letter or a digit with '_'. Example: db-1.x becomes
 * db_1_x.
 */
package oracle.rat.tfa.util;

public class StringUtil {

  /** The host name with each character other than a letter or a digit replaced by '_'. */
  public static String getReplacementFor(String host) {
    return host.replaceAll("[^A-Za-z0-9]", "_");
  }
}
