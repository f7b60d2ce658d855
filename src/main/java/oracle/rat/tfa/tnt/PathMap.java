package oracle.rat.tfa.tnt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Maps mounted URL prefixes to their target names, read from "oc4jmount" and "map" lines.
 */
public class PathMap extends HashMap {

  public void load(String filename) throws IOException {
    
    if (!StringUtils.hasValue(filename)) { throw new IllegalArgumentException("PathMap.load called with null or empty filename"); }
    
    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
    
    String oneLine = r.readLine();
    while (oneLine != null) {
      String url = null;
      String path = null;
      String lowerCaseLine = oneLine.trim().toLowerCase();
      if (lowerCaseLine.startsWith("oc4jmount") || lowerCaseLine.startsWith("map")) {
        String parts[] = org.apache.commons.lang.StringUtils.split(oneLine);
        if (parts.length > 1) {
          String urlPattern = parts[1];
          if (urlPattern.endsWith("/*")) {
            // remove the trailing slash-star
            url = urlPattern.substring(0,urlPattern.length()-2);
            path = "home";
            if (parts.length > 2) {
              path = parts[2];
              if (path.lastIndexOf(":") > -1) {
                path = path.substring(path.lastIndexOf(":")+1);
              }
            }
            // A later line with the same prefix replaces the earlier entry.
            put(url,path);
          }
        }
      }
      oneLine = r.readLine();
    }
    r.close();
  }
}
