package oracle.rat.tfa.util;

/** Removes logs older than the settings allow. */
public class PurgeTFALogs extends Thread {

  public void run() {
  }
}
