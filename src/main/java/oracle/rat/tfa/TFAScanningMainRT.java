/*
 * Runs as a thread that repeats an EventScanner pass for the non-startup events, then sleeps
 * SCAN_INTERVAL_MS between passes. stopRTScanner sets a volatile flag and interrupts the thread,
 * so a sleeping loop wakes and exits at its next check.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * The real-time scanner: scans the inventoried files for events other than instance startups and
 * shutdowns (InstanceMonitor finds those), then every few seconds the lines added since, until
 * stopRTScanner().
 */
public class TFAScanningMainRT extends Thread {

  static final long SCAN_INTERVAL_MS = 5000;

  private volatile boolean stopped = false;

  /**
   * mainArgs is not kept.
   */
  public TFAScanningMainRT(String[] mainArgs) {
    setName("TFAScanningMainRT");
  }

  public void run() {
    // One scanner is built before the loop and reused by every pass.
    EventScanner scanner = new EventScanner(EventScanner.OTHER_EVENTS);
    while (!stopped) {
      try {
        int found = scanner.scan();
        if (found > 0) {
          LogFile.writeLog("Real time scan found " + found + " events");
        }
        Thread.sleep(SCAN_INTERVAL_MS);
      } catch (InterruptedException e) {
        Output.printTrace("TFAScanningMainRT interrupted", 3);
      }
    }
  }

  public void stopRTScanner() {
    // The flag is set before the interrupt, so the woken loop sees it and exits.
    stopped = true;
    interrupt();
  }
}
