package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.entity.entitykey.DatabaseGeneralErrorKey;

/** A database error found in a log. */
@Entity
public class DatabaseGeneralError extends Event {

  @PrimaryKey
  private DatabaseGeneralErrorKey key;

  public DatabaseGeneralError(String host, Date eventTime, String fileName, String text) {
    super(host, eventTime, fileName, text);
    key = new DatabaseGeneralErrorKey(eventKey());
  }

  public DatabaseGeneralErrorKey getKey() {
    return key;
  }

  protected Object key() {
    return key;
  }

  public Date getErrorTimeObj() {
    return getEventTime();
  }

  public static void printAll(PrintWriter out) {
    printAll(out, DatabaseGeneralError.class);
  }

  public static void printEvents(PrintWriter out, long secs) {
    printEvents(out, secs, DatabaseGeneralError.class);
  }

  public static void printXMLEvents(PrintWriter out, long secs, List cells) {
    printXMLEvents(out, secs, cells, DatabaseGeneralError.class);
  }

  public static boolean deleteAllDatabaseErrors() {
    return deleteAll(DatabaseGeneralErrorKey.class, DatabaseGeneralError.class);
  }
}
