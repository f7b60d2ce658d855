/*
 * Reports the cluster as this host alone, by its trimmed hostname; the thread itself only waits
 * until it is interrupted.
 */
package oracle.rat.tfa;

import java.util.HashSet;
import java.util.Set;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.ThreadUtilities;

public class AddNodesThread extends Thread {

  /** The nodes of the cluster this host belongs to; a single node holds only itself. */
  public Set<String> getClusterNodes() {
    Set<String> nodes = new HashSet<String>();
    nodes.add(new Host().getHostname().trim());
    return nodes;
  }

  public void run() {
    ThreadUtilities.waitForInterrupt();
  }
}
