/*
 * Sleeps, then calls TFAMain.readDirectoriesFile() and records when, looping until stopped is set;
 * the first wait is one minute and each later one an hour.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.util.Output;

/**
 * Rediscovery: reads the directories file again, so that a directory added while TFA runs is known
 * to the next inventory. The first pass a minute after start, then one an hour.
 */
public class PeriodicChecker extends Thread {

  private static final long FIRST_REDISCOVERY_MILLIS = 1000 * 60;
  private static final long REDISCOVERY_PERIOD_MILLIS = 1000 * 60 * 60;

  private volatile boolean stopped = false;
  private volatile Date lastRediscoveryRun;

  public void run() {
    setName("PeriodicChecker");
    long wait = FIRST_REDISCOVERY_MILLIS;
    while (!stopped) {
      try {
        Thread.sleep(wait);
      } catch (InterruptedException e) {
        Output.printTrace("InterruptedException in PeriodicChecker", 3);
        continue;
      }
      TFAMain.readDirectoriesFile();
      lastRediscoveryRun = new Date();
      wait = REDISCOVERY_PERIOD_MILLIS;
    }
  }

  public void stopPeriodicChecker() {
    // Only sets the flag; the loop sees it after its current sleep ends or is interrupted.
    stopped = true;
  }

  public Date getLastRediscoveryRun() {
    return lastRediscoveryRun;
  }
}
