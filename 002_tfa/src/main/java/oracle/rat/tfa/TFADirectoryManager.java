package oracle.rat.tfa;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.util.Output;

/**
 * The directories TFA inventories, each with the component its files belong to. A directories
 * file line reads <directory>|DIAGDEST|<component>.
 */
public class TFADirectoryManager {

  private static final Map<String, String> directories = new LinkedHashMap<String, String>();

  public static synchronized void addFromFileLine(String line) {
    String[] fields = line.split("\\|");
    String component = fields.length > 2 ? fields[2].trim() : "";
    directories.put(fields[0].trim(), component);
    Output.printTrace("Added directory " + fields[0].trim() + " for component " + component, 3);
  }

  public static synchronized List<String> getDirectories() {
    return new ArrayList<String>(directories.keySet());
  }

  public static synchronized void dumpDirectories(PrintWriter out) {
    for (Map.Entry<String, String> d : directories.entrySet()) {
      out.println(d.getKey() + "|" + d.getValue());
    }
  }
}
