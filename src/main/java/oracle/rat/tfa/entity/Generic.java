package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** Any other event of interest found in a log. */
@Entity
public class Generic extends Event {

  @PrimaryKey
  private String id;

  public Generic(String host, Date eventTime, String fileName, String text) {
    super(host, eventTime, fileName, text);
    id = eventKey();
  }

  protected Object key() {
    return id;
  }

  public static void printAll(PrintWriter out) {
    printAll(out, Generic.class);
  }

  public static void printEvents(PrintWriter out, long secs) {
    printEvents(out, secs, Generic.class);
  }

  public static void printXMLEvents(PrintWriter out, long secs, List cells) {
    printXMLEvents(out, secs, cells, Generic.class);
  }

  public static boolean deleteAllGenerics() {
    return deleteAll(String.class, Generic.class);
  }
}
