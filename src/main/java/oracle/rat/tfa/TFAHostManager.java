/*
 * Writes TFAHost records, each keyed by host name with its TFA home, to the entity store.
 * Registering overwrites, while adding refuses a name that is already stored.
 */
package oracle.rat.tfa;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;

/** The hosts that run TFA. */
public class TFAHostManager {

  /** Stores this host, with the TFA home it runs from, among the TFA hosts. */
  public static void registerHost(Host host, String tfaHome) {
    // The name is trimmed before storing, and put replaces any stored entry under the same name.
    DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class)
        .put(new TFAHost(host.getHostname().trim(), tfaHome));
  }

  /**
   * Adds a host that joins, with its TFA home (the two fields between are not kept). Answers
   * "SUCCESS" when it was added.
   */
  public static String addHost(String hostName, String unused1, String unused2, String tfaHome) {
    PrimaryIndex<String, TFAHost> hosts = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class);
    // The lookup uses hostName exactly as given, without trimming.
    if (hosts.get(hostName) != null) {
      return "Host " + hostName + " is already part of TFA";
    }
    hosts.put(new TFAHost(hostName, tfaHome));
    return "SUCCESS";
  }
}
