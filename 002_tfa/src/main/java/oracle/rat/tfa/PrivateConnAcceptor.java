package oracle.rat.tfa;

/** Accepts the plain connections of the private network on an ODA Dom0. */
public class PrivateConnAcceptor implements Runnable {

  public static volatile boolean listening = true;

  public void run() {
  }
}
