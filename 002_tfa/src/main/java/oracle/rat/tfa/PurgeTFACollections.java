package oracle.rat.tfa;

/** Removes collections older than the settings allow. */
public class PurgeTFACollections extends Thread {

  public void run() {
  }
}
