/*
 * Runs as a background thread that repeatedly launches three independent purge threads, for
 * collections, log files and metadata, until stopThread sets its flag.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.PurgeTFALogs;

/**
 * Purge cycle: wait 1 minute, start the purge threads, then sleep purgeFrequency hours. For
 * example, a value of 4 gives about 4 hours 1 minute between starts.
 */
public class TFAPurgeManager extends Thread {

  /**
   * Volatile, so a flag set by another thread is seen when the loop next checks it.
   */
  private volatile boolean stopThread = false;
  private Date lastRun = null;

  public void setLastRun(Date lastRun) {
    this.lastRun = lastRun;
  }

  public Date getLastRun() {
    return lastRun;
  }

  public void stopThread() {
    this.stopThread = true;
  }

  public void run() {

    Output.printTrace("Starting TFAPurgeManager...",3);

    while(!stopThread) {

      try {
        Thread.sleep((1000 * 60 * 1));

        // Set when purging starts, not when the purge threads finish; they are not waited for.
        lastRun = new Date();

        PurgeTFACollections purgeCollections = new PurgeTFACollections();
        purgeCollections.start();

        PurgeTFALogs purgeLogFiles = new PurgeTFALogs();
        purgeLogFiles.start();

        new PurgeTFAMetadata().start();

      } catch (InterruptedException ec) {
        Output.printTrace("InterruptedException in TFAPurgeManager", 1);
        continue;
      }

      try {
        // An interrupt here only ends this sleep; the next cycle runs unless the flag was set.
        Thread.sleep((1000 * 60 * 60 * Global.purgeFrequency));
      } catch (InterruptedException ec) {
        Output.printTrace("InterruptedException in TFAPurgeManager while sleeping for "+Global.purgeFrequency+" Hours.", 3);
      }

    }

  }
}
