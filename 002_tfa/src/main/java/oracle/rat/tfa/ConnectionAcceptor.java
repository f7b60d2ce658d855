package oracle.rat.tfa;

import oracle.rat.tfa.util.ThreadUtilities;

/** Accepts the SSL connections of root clients and other nodes. */
public class ConnectionAcceptor implements Runnable {

  public void run() {
    ThreadUtilities.waitForInterrupt();
  }
}
