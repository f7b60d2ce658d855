/*
 * Holds daemon settings read lazily from the config properties file and reloaded when the file's
 * modification time changes. Typed getters parse each value with a default. It also holds
 * references to the long-running threads, through plain static fields and setters, so other
 * classes can find them.
 */
package oracle.rat.tfa.analysis;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import oracle.rat.tfa.PeriodicChecker;
import oracle.rat.tfa.RepositoryChecker;
import oracle.rat.tfa.TFAInventoryManager;
import oracle.rat.tfa.TFAScanningMainRT;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;

public class Globals {

  /**
   * Settings of the running daemon, read from the config properties file whenever it has changed,
   * and the threads other parts look up. Nothing is read when the class loads: the client loads it
   * without a TFA home and gets the defaults.
   */
  public static class Global {

    public static boolean invalidateBDB = false;
    public static TFAInventoryManager inventoryManagerThread;
    public static Thread inventoryThread;
    /**
     * Mirrors the file's purgeFrequency and is refreshed only when a reload happens inside
     * setting().
     */
    public static long purgeFrequency = 4;
    public static boolean createSymLinks = false;

    private static java.util.Properties settings = new java.util.Properties();
    /**
     * Starts at -1, so the first call always tries to load. A missing file reports time 0, so its
     * empty load is kept until the file appears.
     */
    private static long settingsTime = -1;

    private static RepositoryChecker repositoryCheckerThread;
    private static PeriodicChecker periodicCheckerThread;
    private static Thread addNodesThread;
    private static TFAScanningMainRT rtScanThread;
    private static boolean rtScanRunning = false;

    /**
     * Synchronized, so a reload and the swap of settings are never seen half done.
     */
    private static synchronized String setting(String key, String defaultValue) {
      if (Properties.configPropertiesFile != null) {
        File file = new File(Properties.configPropertiesFile);
        // Any change of time, earlier or later, triggers a reload.
        if (file.lastModified() != settingsTime) {
          java.util.Properties loaded = new java.util.Properties();
          try {
            FileInputStream in = new FileInputStream(file);
            loaded.load(in);
            in.close();
          } catch (IOException e) {
            // a missing or unreadable file leaves every setting at its default
          }
          // The whole set is replaced, so a key removed from the file returns to its default on
          // the next call.
          settings = loaded;
          settingsTime = file.lastModified();
          // The fallback is the current value, so removing the key keeps the last one. A
          // non-numeric value makes parseLong throw out of setting().
          purgeFrequency = Long.parseLong(loaded.getProperty("purgeFrequency", "" + purgeFrequency).trim());
          createSymLinks = Boolean.parseBoolean(loaded.getProperty("createSymLinks", "" + createSymLinks).trim());
        }
      }
      // Values are trimmed, so "true " still parses as true.
      return settings.getProperty(key, defaultValue).trim();
    }

    private static boolean isOn(String key, boolean defaultValue) {
      return Boolean.parseBoolean(setting(key, "" + defaultValue));
    }

    private static long number(String key, long defaultValue) {
      // A value that is not a whole number throws NumberFormatException to the caller.
      return Long.parseLong(setting(key, "" + defaultValue));
    }

    public static int getSocketPort() { return (int) number("port", 5000); }
    public static int getNonRootPort() { return (int) number("nonRootPort", 5001); }
    public static int getPrivatePort() { return (int) number("privatePort", 5002); }
    /** Where an ODA VM guest finds its Dom0's private acceptor. */
    public static String getPrivateHost() { return setting("privateHost", "127.0.0.1"); }

    /** Host name to SSL port of each node; a single node holds only itself. */
    public static Map getPortMapping() {
      Map<String, Integer> ports = new HashMap<String, Integer>();
      ports.put(new Host().getHostname().trim(), Integer.valueOf(getSocketPort()));
      return ports;
    }

    public static boolean isRtScanOn() { return isOn("rtScan", false); }
    public static boolean isOdScanOn() { return isOn("odScan", true); }
    public static boolean isAllowZips() { return isOn("allowZips", true); }
    public static boolean isFireZipsInRT() { return isOn("fireZipsInRT", false); }
    public static boolean isFireZipsInOD() { return isOn("fireZipsInOD", false); }
    public static boolean isTrimmingOn() { return isOn("trimming", true); }
    public static boolean isInternalSearchString() { return isOn("internalSearchString", false); }
    public static boolean isCollectAllDirsByFile() { return isOn("collectAllDirsByFile", false); }
    public static boolean isAutoPurge() { return isOn("autoPurge", false); }

    public static int getInventorytraceLevel() { return (int) number("inventoryTraceLevel", 1); }
    public static int getCollectiontraceLevel() { return (int) number("collectionTraceLevel", 1); }
    public static int getScantraceLevel() { return (int) number("scanTraceLevel", 1); }
    public static int getOthertraceLevel() { return (int) number("otherTraceLevel", 1); }

    /** In bytes; the settings file holds megabytes. */
    public static long getMaxLogSize() { return number("maxLogSize", 50) * 1024 * 1024; }
    public static int getMaxLogCount() { return (int) number("maxLogCount", 10); }
    public static long getMaxCoreFileSize() { return number("maxCoreFileSize", 20); }
    public static long getMaxCoreCollectionSize() { return number("maxCoreCollectionSize", 200); }
    /**
     * In hours, as PurgeTFACollections multiplies it into milliseconds.
     */
    public static long getMinFileAgeToPurge() { return number("minFileAgeToPurge", 12); }
    public static int getThreadPoolSizeForInventory() { return (int) number("threadPoolSizeForInventory", 4); }
    public static int getFileCountInventorySwitch() { return (int) number("fileCountInventorySwitch", 5000); }
    /**
     * Compared against the repository size in whole megabytes.
     */
    public static long getRepositorySizeMB() { return number("repositorySizeMB", 10240); }

    /**
     * These holders are unsynchronized plain fields.
     */
    public static void setRepositoryCheckerThread(RepositoryChecker t) { repositoryCheckerThread = t; }
    public static void setPeriodicCheckerThread(PeriodicChecker t) { periodicCheckerThread = t; }
    public static PeriodicChecker getPeriodicCheckerThread() { return periodicCheckerThread; }
    public static void setAddNodesThread(Thread t) { addNodesThread = t; }
    public static void setRtScanThread(TFAScanningMainRT t) { rtScanThread = t; }
    public static TFAScanningMainRT getRtScanThread() { return rtScanThread; }
    public static void setRtScanRunning(boolean running) { rtScanRunning = running; }
    public static boolean isRtScanRunning() { return rtScanRunning; }
  }
}
