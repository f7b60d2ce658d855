/*
 * Runs an EventScanner limited to instance startups and shutdowns in a loop, sleeping
 * TFAScanningMainRT's interval between scans.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * Watches the inventoried files for instance startups and shutdowns while real-time scanning is
 * on, as TFAScanningMainRT does for the other events, until stopInstanceMonitor().
 */
public class InstanceMonitor extends Thread {

  private volatile boolean stopped = false;

  public void run() {
    setName("InstanceMonitor");
    EventScanner scanner = new EventScanner(EventScanner.INSTANCE_EVENTS);
    while (!stopped) {
      try {
        int found = scanner.scan();
        if (found > 0) {
          LogFile.writeLog("Instance monitor found " + found + " instance startups or shutdowns");
        }
        Thread.sleep(TFAScanningMainRT.SCAN_INTERVAL_MS);
      } catch (InterruptedException e) {
        Output.printTrace("InstanceMonitor interrupted", 3);
      }
    }
  }

  public void stopInstanceMonitor() {
    stopped = true;
    interrupt();
  }
}
