package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** An instance startup found in a log. */
@Entity
public class InstanceStartup extends Event {

  @PrimaryKey
  private String id;

  public InstanceStartup(String host, Date eventTime, String fileName, String text) {
    super(host, eventTime, fileName, text);
    id = eventKey();
  }

  protected Object key() {
    return id;
  }

  public static void printAll(PrintWriter out) {
    printAll(out, InstanceStartup.class);
  }

  public static void printEvents(PrintWriter out, long secs) {
    printEvents(out, secs, InstanceStartup.class);
  }

  public static void printXMLEvents(PrintWriter out, long secs, List cells) {
    printXMLEvents(out, secs, cells, InstanceStartup.class);
  }

  public static boolean deleteAllStartups() {
    return deleteAll(String.class, InstanceStartup.class);
  }
}
