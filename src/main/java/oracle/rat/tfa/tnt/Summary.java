package oracle.rat.tfa.tnt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A name with its count, sorted by count, highest first, then by name.
 */
public class Summary implements Comparable {

  private String name;
  private int totalCount;

  public Summary(String name, int totalCount) {
    this.name = name;
    this.totalCount = totalCount;
  }

  /**
   * @param map name to Integer count
   * @param namesAsText true to name each summary by the text of its key
   */
  public static Summary[] convertMapToArray(HashMap map, boolean namesAsText) {
    Summary[] result = new Summary[map.size()];
    int i = 0;
    for (Iterator entries = map.entrySet().iterator(); entries.hasNext(); i++) {
      Map.Entry entry = (Map.Entry) entries.next();
      String name = namesAsText ? String.valueOf(entry.getKey()) : (String) entry.getKey();
      result[i] = new Summary(name, ((Integer) entry.getValue()).intValue());
    }
    return result;
  }

  public String getName() {
    return name;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public int compareTo(Object o) {
    Summary that = (Summary) o;
    if (this.totalCount != that.totalCount) {
      return this.totalCount > that.totalCount ? -1 : 1;
    }
    return String.valueOf(this.name).compareTo(String.valueOf(that.name));
  }
}
