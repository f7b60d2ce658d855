package oracle.rat.tfa.entity;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** This machine, as the nodes name it. */
public class Host {

  public String getHostname() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }
}
