/*
 * Holds the paths and install settings of one home in static fields, which one private
 * construction fills. getInstance(home) must run before any other code reads these fields; until
 * then they are null and getInstance() returns null. The constructor first derives every path from
 * the absolute home. It then reads tfa_setup.txt, the build version file and
 * internal/ssl.properties in that order. Every read failure is printed and defaults are kept, so
 * construction does not stop on a missing file.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.TimeZone;

/**
 * Paths and install settings of one TFA home. The paths follow from the home; the install
 * settings (KEY=VALUE lines) come from tfa_setup.txt in the home.
 */
public class Properties {

  private static Properties instance;

  public static String tfaHome;
  public static String internalDir;
  public static String perlexe;
  public static String tfaVersion;
  public static String TFARunMode;
  public static String statusFileName;
  public static String installType;
  public static String tfaDirectoriesFile;
  public static String configPropertiesFile;
  public static String buildVersionFile;
  public static String trustStore;
  public static String trustStorePassword;
  public static String serverKeyStore;
  public static String serverKeyStorePassword;
  public static String inventoryDir;
  public static String inventoryXMLFile;
  public static String logDir;
  public static String timezone;
  public static String scanFileListXml;
  public static String crsHome;
  public static String componentsXML;
  public static String directoryPatternsXML;
  public static String fileTypesXml;
  public static boolean isSupportMode;

  private static String nodeType;
  private static String oracleBase;
  private static String tfaCookie;

  /**
   * The order matters: internalDir must be set before the paths under it, buildVersionFile before
   * readBuildVersion, and the client.jks default before readSslProperties, which falls back to it.
   */
  private Properties(String home) {
    tfaHome = home;
    internalDir = home + File.separator + "internal";
    statusFileName = internalDir + File.separator + ".statusfile";
    configPropertiesFile = internalDir + File.separator + "config.properties";
    buildVersionFile = internalDir + File.separator + ".buildversion";
    inventoryDir = internalDir;
    inventoryXMLFile = inventoryDir + File.separator + "inventory.xml";
    tfaDirectoriesFile = home + File.separator + "tfa_directories.txt";
    logDir = home + File.separator + "log";
    String resources = home + File.separator + "resources" + File.separator;
    componentsXML = resources + "components.xml";
    directoryPatternsXML = resources + "directory_patterns.xml";
    fileTypesXml = resources + "file_types.xml";
    trustStore = home + File.separator + "client.jks";
    timezone = TimeZone.getDefault().getID();

    // If tfa_setup.txt cannot be read, this stays empty. Every getProperty below then returns its
    // default: perl, COLLECTOR, empty strings, or null for CRS_HOME and ORACLE_BASE.
    java.util.Properties setup = new java.util.Properties();
    try {
      FileInputStream in = new FileInputStream(home + File.separator + "tfa_setup.txt");
      setup.load(in);
      in.close();
    } catch (IOException e) {
      Output.print("Properties : cannot read tfa_setup.txt in " + home);
    }
    perlexe = setup.getProperty("PERL", "perl").trim();
    crsHome = setup.getProperty("CRS_HOME");
    // Example: CRS_HOME=grid becomes <home>/grid. An absolute value is kept as read, without the
    // trim.
    if (crsHome != null && !new File(crsHome.trim()).isAbsolute()) {
      // a relative Grid home lies in the TFA home, as the skeleton's stand-in does
      crsHome = home + File.separator + crsHome.trim();
    }
    oracleBase = setup.getProperty("ORACLE_BASE");
    installType = setup.getProperty("INSTALL_TYPE", "").trim();
    nodeType = setup.getProperty("NODE_TYPE", "").trim();
    TFARunMode = setup.getProperty("RUN_MODE", "COLLECTOR").trim();
    // Only "true", in any letter case, gives true. Any other value, including a misspelt one,
    // gives false.
    isSupportMode = Boolean.parseBoolean(setup.getProperty("SUPPORT_MODE", "false").trim());
    tfaVersion = readBuildVersion(true);
    readSslProperties();
  }

  /** The key stores that internal/ssl.properties names, with their passwords (stored encrypted). */
  private static void readSslProperties() {
    // When the file is absent, trustStore keeps the client.jks default, serverKeyStore keeps its
    // previous value, and both passwords stay null.
    File file = new File(internalDir, "ssl.properties");
    if (!file.exists()) {
      return;
    }
    try {
      java.util.Properties ssl = new java.util.Properties();
      FileInputStream in = new FileInputStream(file);
      ssl.load(in);
      in.close();
      // Each value is trimmed, and a missing clientCert or serverCert falls back to the store in
      // the home. An exception from any step, decryption included, ends the method, but the
      // assignments made before it are kept.
      trustStore = ssl.getProperty("clientCert", trustStore).trim();
      trustStorePassword = EncryptionUtil.decrypt(ssl.getProperty("clientTrustStorePass"));
      serverKeyStore = ssl.getProperty("serverCert", tfaHome + File.separator + "server.jks").trim();
      serverKeyStorePassword = EncryptionUtil.decrypt(ssl.getProperty("serverKeyStorePass"));
    } catch (Exception e) {
      Output.print("Properties : cannot read " + file + " : " + e);
    }
  }

  /** Loads the settings of the given TFA home; later calls without a home get the same. */
  public static synchronized Properties getInstance(String home) {
    // Only the first call builds the instance. A later call with a different home gets the first
    // home's settings, and synchronized keeps two threads from constructing it twice.
    if (instance == null) {
      instance = new Properties(new File(home).getAbsolutePath());
    }
    return instance;
  }

  /**
   * Gives null until getInstance(home) has run.
   */
  public static Properties getInstance() {
    return instance;
  }

  /** The first line of the build version file is the version, the last line the build id. */
  private static String readBuildVersion(boolean firstLine) {
    // The file is read again on every call. An empty or unreadable file gives an empty string.
    String found = "";
    try {
      BufferedReader in = new BufferedReader(new FileReader(buildVersionFile));
      String line;
      while ((line = in.readLine()) != null) {
        found = line.trim();
        // With lines "1.0" and "B2", the first-line read stops at "1.0", while reading to the end
        // leaves "B2".
        if (firstLine) {
          break;
        }
      }
      in.close();
    } catch (IOException e) {
      Output.print("Properties : cannot read " + buildVersionFile);
    }
    return found;
  }

  /**
   * Reads the file each time, so a changed build file shows up without a restart, whereas
   * tfaVersion is fixed at construction.
   */
  public static String getTFABuildID() {
    return readBuildVersion(false);
  }

  public static boolean isExadata() {
    // The constructor sets nodeType to at least an empty string, so this needs the instance to
    // exist first.
    return nodeType.startsWith("Exadata");
  }

  public static String getOracleBase() {
    return oracleBase;
  }

  public static void setScanFileListXml(String file) {
    scanFileListXml = file;
  }

  /** Settings are read from the given properties file from now on. */
  public void setTfaPropertiesFile(String file) {
    // The field is static, so the change applies to every reader, for example
    // Utilities.updateConfigPropertiesFile.
    configPropertiesFile = new File(file).getAbsolutePath();
  }

  public String getNodeType() {
    return nodeType;
  }

  public String getInstallType() {
    return installType;
  }

  public void setTFACookie(String cookie) {
    tfaCookie = cookie;
  }
}
