package oracle.rat.tfa;

import oracle.rat.tfa.util.ThreadUtilities;

/** Runs the stored actions. */
public class ActionHandler implements Runnable {

  public void run() {
    ThreadUtilities.waitForInterrupt();
  }
}
