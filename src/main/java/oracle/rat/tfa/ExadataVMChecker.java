/*
 * Its thread only waits until interrupted and checks nothing itself.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.util.ThreadUtilities;

/** Runs on an Exadata Dom0 until TFAMain interrupts it. */
public class ExadataVMChecker implements Runnable {

  public void run() {
    ThreadUtilities.waitForInterrupt();
  }
}
