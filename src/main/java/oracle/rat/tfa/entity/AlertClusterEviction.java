/*
 * An Event subtype stored under a String id taken from eventKey(). Its static helpers pass
 * AlertClusterEviction.class to Event's shared plain-text, XML and delete routines.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** A node eviction from the cluster found in a log. */
@Entity
public class AlertClusterEviction extends Event {

  @PrimaryKey
  private String id;

  public AlertClusterEviction(String host, Date eventTime, String fileName, String text) {
    super(host, eventTime, fileName, text);
    // Assigned after super returns, so it comes from eventKey().
    id = eventKey();
  }

  /**
   * Returns the same id that the store uses as primary key.
   */
  protected Object key() {
    return id;
  }

  public static void printAll(PrintWriter out) {
    printAll(out, AlertClusterEviction.class);
  }

  public static void printEvents(PrintWriter out, long secs) {
    printEvents(out, secs, AlertClusterEviction.class);
  }

  public static void printXMLEvents(PrintWriter out, long secs, List cells) {
    // cells is passed on unchanged.
    printXMLEvents(out, secs, cells, AlertClusterEviction.class);
  }

  public static boolean deleteAllClusterEvictions() {
    // String.class matches the type of the id key.
    return deleteAll(String.class, AlertClusterEviction.class);
  }
}
