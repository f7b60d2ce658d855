package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.util.ThreadUtilities;

public class PeriodicChecker extends Thread {

  private volatile boolean stopped = false;
  private Date lastRediscoveryRun;

  public void run() {
    setName("PeriodicChecker");
    while (!stopped) {
      ThreadUtilities.waitForInterrupt();
    }
  }

  public void stopPeriodicChecker() {
    stopped = true;
  }

  public Date getLastRediscoveryRun() {
    return lastRediscoveryRun;
  }
}
