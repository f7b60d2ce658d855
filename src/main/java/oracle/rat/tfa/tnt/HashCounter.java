package oracle.rat.tfa.tnt;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Counts occurrences by key: each key maps to an Integer count.
 */
public class HashCounter extends HashMap {

  public void increment(Object key) {
    put(key, new Integer(getCount(key) + 1));
  }

  /**
   * @return the count of key, 0 if it was never counted
   */
  public int getCount(Object key) {
    Object count = get(key);
    return (count instanceof Integer) ? ((Integer) count).intValue() : 0;
  }

  /**
   * @return the sum of all counts
   */
  public int getTotal() {
    int total = 0;
    for (Iterator i = keySet().iterator(); i.hasNext();) {
      total += getCount(i.next());
    }
    return total;
  }
}
