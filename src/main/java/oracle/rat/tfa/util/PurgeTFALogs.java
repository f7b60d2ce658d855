/*
 * Runs once as a thread and deletes files in the log directory, then records the count in tfa.log.
 * A file goes if it is older than the age cutoff, or if it is a rotated tfa.log.<n> with n above
 * the maximum log count, whatever its age. The live tfa.log and directories are never removed, and
 * a failed delete is not counted.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Removes the logs of the log directory, other than the current tfa.log, that are older than the
 * minimum file age to purge, and the rotated tfa.log.<n> past the maximum log count.
 */
public class PurgeTFALogs extends Thread {

  private static final Pattern ROTATED = Pattern.compile("tfa\\.log\\.(\\d+)");

  public void run() {
    setName("PurgeTFALogs");
    // The age setting is taken as hours. For 24 the cutoff is 86,400,000 ms before now.
    long oldest = System.currentTimeMillis() - Global.getMinFileAgeToPurge() * 60 * 60 * 1000;
    File[] logs = new File(Properties.logDir).listFiles();
    int purged = 0;
    for (int i = 0; logs != null && i < logs.length; i++) {
      Matcher rotated = ROTATED.matcher(logs[i].getName());
      if (logs[i].isFile() && !logs[i].getName().equals("tfa.log") && (logs[i].lastModified() < oldest
          || (rotated.matches() && Integer.parseInt(rotated.group(1)) > Global.getMaxLogCount()))
          && logs[i].delete()) {
        purged++;
      }
    }
    LogFile.writeLog("PurgeTFALogs : " + purged + " logs purged");
  }
}
