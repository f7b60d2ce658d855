/*
 * Local-time timestamps for log lines, and a read-modify-write of one key in the config properties
 * file.
 */
package oracle.rat.tfa.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilities {

  public static String getDateTime() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
  }

  /** Sets one key of the config properties file, keeping the others. */
  public static void updateConfigPropertiesFile(String key, String value) throws IOException {
    java.util.Properties settings = new java.util.Properties();
    FileInputStream in = new FileInputStream(Properties.configPropertiesFile);
    settings.load(in);
    in.close();
    settings.setProperty(key, value);
    FileOutputStream out = new FileOutputStream(Properties.configPropertiesFile);
    // store rewrites the whole file: comments and key order are lost, and a date comment is added.
    // A missing file fails at the read, before anything is written.
    settings.store(out, null);
    out.close();
  }
}
