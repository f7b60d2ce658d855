/*
 * An Event subtype stored under a String id taken from eventKey(). Its static helpers pass
 * AdrIncident.class to Event's shared print and delete routines.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** An ADR incident found in a log. */
@Entity
public class AdrIncident extends Event {

  @PrimaryKey
  private String id;

  public AdrIncident(String host, Date eventTime, String fileName, String text) {
    super(host, eventTime, fileName, text);
    // Assigned after super returns.
    id = eventKey();
  }

  /**
   * Returns the same id that the store uses as primary key.
   */
  protected Object key() {
    return id;
  }

  public static void printAll(PrintWriter out) {
    printAll(out, AdrIncident.class);
  }

  public static void printEvents(PrintWriter out, long secs) {
    printEvents(out, secs, AdrIncident.class);
  }

  public static boolean deleteAllADRIncidents() {
    // String.class matches the type of the id key.
    return deleteAll(String.class, AdrIncident.class);
  }
}
