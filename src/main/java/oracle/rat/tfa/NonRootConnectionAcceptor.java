/*
 * Opens a plain ServerSocket on the non-root port, bound to loopback so only local clients reach
 * it, and runs the shared accept loop with secure false; a failure to bind is only printed.
 */
package oracle.rat.tfa;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Output;

/** Accepts the plain connections of non-root clients on the loopback address. */
public class NonRootConnectionAcceptor implements Runnable {

  public void run() {
    try {
      ConnectionAcceptor.accept(new ServerSocket(Global.getNonRootPort(), 50, InetAddress.getLoopbackAddress()), false);
    } catch (IOException e) {
      Output.print("NonRootConnectionAcceptor : no connections accepted : " + e);
    }
  }
}
