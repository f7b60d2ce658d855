package oracle.rat.tfa;

import oracle.rat.tfa.util.ThreadUtilities;

public class InstanceMonitor extends Thread {

  private volatile boolean stopped = false;

  public void run() {
    setName("InstanceMonitor");
    while (!stopped) {
      ThreadUtilities.waitForInterrupt();
    }
  }

  public void stopInstanceMonitor() {
    stopped = true;
    interrupt();
  }
}
