package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.singletons.DbManager;

/**
 * What the scanners found in a file of a host: the time of the line, the file and the line. Each
 * kind of event is stored as its own entity class; the printers list those of one class.
 */
public abstract class Event implements Serializable {

  private String host;
  private Date eventTime;
  private String fileName;
  private String text;

  protected Event(String host, Date eventTime, String fileName, String text) {
    this.host = host;
    this.eventTime = eventTime;
    this.fileName = fileName;
    this.text = text;
  }

  public String getHost() { return host; }
  public Date getEventTime() { return eventTime; }
  public String getFileName() { return fileName; }
  public String getText() { return text; }

  /** The same line of the same file gives the same key, so a rescan stores no duplicate. */
  protected String eventKey() {
    return host + "|" + fileName + "|" + eventTime.getTime() + "|" + text;
  }

  private static String time(Date d) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
  }

  private boolean isWithin(long secs) {
    return System.currentTimeMillis() - eventTime.getTime() <= secs * 1000;
  }

  protected static <E extends Event> void printAll(PrintWriter out, Class<E> type) {
    printEvents(out, Long.MAX_VALUE / 1000, type);
  }

  /** Prints the events of the last secs seconds. */
  protected static <E extends Event> void printEvents(PrintWriter out, long secs, Class<E> type) {
    for (Event e : DbManager.getInstance().getAllEntities(type).entities()) {
      if (e.isWithin(secs)) {
        out.println(type.getSimpleName() + " : " + time(e.eventTime) + " " + e.host + " " + e.fileName + " : " + e.text);
      }
    }
  }

  /** Prints, as XML elements, the events of the last secs seconds that came from the given cells. */
  protected static <E extends Event> void printXMLEvents(PrintWriter out, long secs, List cells, Class<E> type) {
    for (Event e : DbManager.getInstance().getAllEntities(type).entities()) {
      if (e.isWithin(secs) && cells.contains(e.host)) {
        out.println("<event type=\"" + type.getSimpleName() + "\" host=\"" + StringEscapeUtils.escapeXml(e.host)
            + "\" time=\"" + time(e.eventTime) + "\" file=\"" + StringEscapeUtils.escapeXml(e.fileName) + "\">"
            + StringEscapeUtils.escapeXml(e.text) + "</event>");
      }
    }
  }

  protected static <K, E extends Event> boolean deleteAll(Class<K> keyType, Class<E> type) {
    PrimaryIndex<K, E> index = DbManager.getInstance().getEntityStore().getPrimaryIndex(keyType, type);
    for (E e : index.entities()) {
      index.delete(keyType.cast(e.key()));
    }
    return true;
  }

  protected abstract Object key();

  @SuppressWarnings("unchecked")
  public void store() {
    DbManager.getInstance().getAllEntities((Class<Event>) getClass()).put(this);
  }
}
