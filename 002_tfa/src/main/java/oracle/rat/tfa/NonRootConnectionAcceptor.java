package oracle.rat.tfa;

import oracle.rat.tfa.util.ThreadUtilities;

/** Accepts the plain connections of non-root clients on the loopback address. */
public class NonRootConnectionAcceptor implements Runnable {

  public void run() {
    ThreadUtilities.waitForInterrupt();
  }
}
