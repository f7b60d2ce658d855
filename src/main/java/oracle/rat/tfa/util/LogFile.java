/*
 * Appends timestamped lines to tfa.log in the log directory and rotates the file by size, and
 * printLog copies the current file to a writer. Both methods are synchronized on the class, so
 * within one process a rotation and a write never interleave.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * The daemon's log, tfa.log in the log directory. When it grows past the maximum log size it is
 * renamed tfa.log.1 (older ones move up by one) and at most the maximum log count are kept.
 */
public class LogFile {

  private static File logFile() {
    return new File(Properties.logDir, "tfa.log");
  }

  public static synchronized void writeLog(String message) {
    File log = logFile();
    log.getParentFile().mkdirs();
    // The size is checked before writing, so the line that pushes the file past the limit is still
    // appended, and the next call rotates. A missing file has length 0.
    if (log.length() > Global.getMaxLogSize()) {
      int count = Global.getMaxLogCount();
      new File(log.getPath() + "." + count).delete();
      // Renames run from the highest number down, so no rename lands on a file that has not moved
      // yet. With count 3: .3 is deleted, .2 becomes .3, .1 becomes .2, then tfa.log becomes .1.
      for (int i = count - 1; i >= 1; i--) {
        new File(log.getPath() + "." + i).renameTo(new File(log.getPath() + "." + (i + 1)));
      }
      log.renameTo(new File(log.getPath() + ".1"));
    }
    try {
      FileWriter out = new FileWriter(log, true);
      out.write(Utilities.getDateTime() + " " + message + "\n");
      out.close();
    } catch (IOException e) {
      Output.print("LogFile : cannot write " + log);
    }
  }

  public static synchronized void printLog(PrintWriter out) {
    try {
      BufferedReader in = new BufferedReader(new FileReader(logFile()));
      String line;
      while ((line = in.readLine()) != null) {
        out.println(line);
      }
      in.close();
    } catch (IOException e) {
      out.println("Cannot read " + logFile());
    }
  }
}
