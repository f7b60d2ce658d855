package oracle.rat.tfa;

import oracle.rat.tfa.util.ThreadUtilities;

public class TFAScanningMainRT extends Thread {

  private volatile boolean stopped = false;

  public TFAScanningMainRT(String[] mainArgs) {
    setName("TFAScanningMainRT");
  }

  public void run() {
    while (!stopped) {
      ThreadUtilities.waitForInterrupt();
    }
  }

  public void stopRTScanner() {
    stopped = true;
    interrupt();
  }
}
