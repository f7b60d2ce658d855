package oracle.rat.tfa;

/** Runs on an ODA VM guest: the guest's side of the private connection to the Dom0. */
public class ODAChecker implements Runnable {

  public void run() {
  }
}
