/*
 * Gathers the lines of one snapshot, added in order by addLine, under a timestamp cut from the
 * marker line: for "xx zzz *** T1 " the timestamp is "T1". The marker line must contain MARKER,
 * and getLines returns the live list.
 */
package oracle.rat.tfa.tnt.records;

import java.util.ArrayList;

/**
 * One OSWatcher snapshot: the lines after a "zzz ***" line, whose remaining text is the timestamp.
 */
public class OSWatcherRecord extends Record {

  public static final String MARKER = "zzz ***";

  private String host;
  private ArrayList lines = new ArrayList();

  public OSWatcherRecord(String markerLine, String host) {
    super(markerLine.substring(markerLine.indexOf(MARKER) + MARKER.length()).trim());
    this.host = host;
  }

  public void addLine(String line) {
    lines.add(line);
  }

  public String getHost() {
    return host;
  }

  public ArrayList getLines() {
    return lines;
  }
}
