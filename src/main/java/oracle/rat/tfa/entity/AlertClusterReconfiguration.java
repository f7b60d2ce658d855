/*
 * An Event subtype stored under a String id taken from eventKey(). Its static helpers pass
 * AlertClusterReconfiguration.class to Event's shared plain-text, XML and delete routines.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** A cluster reconfiguration found in a log. */
@Entity
public class AlertClusterReconfiguration extends Event {

  @PrimaryKey
  private String id;

  public AlertClusterReconfiguration(String host, Date eventTime, String fileName, String text) {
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
    printAll(out, AlertClusterReconfiguration.class);
  }

  public static void printEvents(PrintWriter out, long secs) {
    printEvents(out, secs, AlertClusterReconfiguration.class);
  }

  public static void printXMLEvents(PrintWriter out, long secs, List cells) {
    // cells is passed on unchanged.
    printXMLEvents(out, secs, cells, AlertClusterReconfiguration.class);
  }

  public static boolean deleteAllClusterReconfigurartions() {
    // String.class matches the type of the id key.
    return deleteAll(String.class, AlertClusterReconfiguration.class);
  }
}
