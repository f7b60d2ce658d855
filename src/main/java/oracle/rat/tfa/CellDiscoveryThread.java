/*
 * An empty task: run() returns as soon as it is called.
 */
package oracle.rat.tfa;

/** Started on Exadata; nothing is asked of it, so it ends at once. */
public class CellDiscoveryThread implements Runnable {

  public void run() {
  }
}
