package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/** A node that runs TFA, and the TFA home it runs from. */
@Entity
public class TFAHost implements Serializable {

  @PrimaryKey
  private String hostname;
  private String tfaHome;

  public TFAHost(String hostname, String tfaHome) {
    this.hostname = hostname;
    this.tfaHome = tfaHome;
  }

  public String getHostname() {
    return hostname;
  }

  public static List<String> getHostsInTFA() {
    List<String> hosts = new ArrayList<String>();
    for (TFAHost host : DbManager.getInstance().getAllEntities(TFAHost.class).entities()) {
      hosts.add(host.hostname);
    }
    return hosts;
  }

  public static void printAll(PrintWriter out) {
    for (TFAHost host : DbManager.getInstance().getAllEntities(TFAHost.class).entities()) {
      out.println("Host Name : " + host.hostname + "  TFA Home : " + host.tfaHome);
    }
  }
}
