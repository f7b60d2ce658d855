/*
 * Keeps an in-memory, insertion-ordered map from watched directory to component, filled from
 * directories-file lines. Every method that touches the map synchronizes on the class.
 * dumpDirectories writes "directory|component" lines, which the inventory parses by the last bar.
 * Removal can take a directory and everything under it.
 */
package oracle.rat.tfa;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * The directories TFA inventories, each with the component its files belong to. A directories
 * file line reads <directory>|DIAGDEST|<component>.
 */
public class TFADirectoryManager {

  /**
   * LinkedHashMap keeps the order in which directories were first added. Adding a directory again
   * replaces its component but keeps its position.
   */
  private static final Map<String, String> directories = new LinkedHashMap<String, String>();

  public static synchronized void addFromFileLine(String line) {
    // The bar is escaped because split takes a regex. For example, "/u01/diag|DIAGDEST|asm" gives
    // key "/u01/diag" and component "asm". The middle field is not kept, and a line with fewer
    // than three fields gets an empty component.
    String[] fields = line.split("\\|");
    String component = fields.length > 2 ? fields[2].trim() : "";
    directories.put(fields[0].trim(), component);
    Output.printTrace("Added directory " + fields[0].trim() + " for component " + component, 3);
  }

  public static synchronized List<String> getDirectories() {
    // Returns a copy, so callers can iterate while the map changes.
    return new ArrayList<String>(directories.keySet());
  }

  public static synchronized void dumpDirectories(PrintWriter out) {
    for (Map.Entry<String, String> d : directories.entrySet()) {
      out.println(d.getKey() + "|" + d.getValue());
    }
  }

  /** A host checks a directory (args) until it is done checking. */
  public static void checkDirectory(String host, String args) {
    // Only writes a log line; nothing about the check is recorded.
    LogFile.writeLog("TFADirectoryManager : " + host + " is checking directory " + args);
  }

  public static void doneChecking(String host, String args) {
    LogFile.writeLog("TFADirectoryManager : " + host + " is done checking directory " + args);
  }

  /** Stops watching the directory, and with subDirectories the directories under it. */
  public static synchronized String removeDirectory(String path, PrintWriter out, boolean subDirectories) {
    String dir = path.trim();
    boolean removed = directories.remove(dir) != null;
    if (subDirectories) {
      // Reports success if either the directory itself or any subdirectory was removed.
      removed |= removeSubDirectories(dir, out).equals("SUCCESS");
    }
    out.println(removed ? "Removed directory " + dir : "Directory " + dir + " is not watched by TFA");
    return removed ? "SUCCESS" : "FAILED";
  }

  public static synchronized String removeSubDirectories(String path, PrintWriter out) {
    // The trailing slash stops "/u01/app" from matching "/u01/application".
    String prefix = path.trim() + "/";
    boolean removed = false;
    // Iterates the copy from getDirectories, so removing entries from the map inside the loop is
    // allowed.
    for (String dir : getDirectories()) {
      if (dir.startsWith(prefix)) {
        directories.remove(dir);
        out.println("Removed directory " + dir);
        removed = true;
      }
    }
    return removed ? "SUCCESS" : "FAILED";
  }
}
