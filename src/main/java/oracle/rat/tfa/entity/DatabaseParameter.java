package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** A database parameter setting found in a log; they are listed whatever their age. */
@Entity
public class DatabaseParameter extends Event {

  @PrimaryKey
  private String id;

  public DatabaseParameter(String host, Date eventTime, String fileName, String text) {
    super(host, eventTime, fileName, text);
    id = eventKey();
  }

  protected Object key() {
    return id;
  }

  public static void printAll(PrintWriter out) {
    printAll(out, DatabaseParameter.class);
  }

  public static void printEvents(PrintWriter out) {
    printAll(out, DatabaseParameter.class);
  }

  public static void printXMLEvents(PrintWriter out, List cells) {
    printXMLEvents(out, Long.MAX_VALUE / 1000, cells, DatabaseParameter.class);
  }

  public static boolean deleteAllDatabaseParameters() {
    return deleteAll(String.class, DatabaseParameter.class);
  }
}
