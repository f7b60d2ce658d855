/*
 * Reads a file line by line and lets startRecord decide whether a line opens a new record. Other
 * lines in the basic and OSWatcher formats are added to the record being read. handOn ends a
 * record: it counts it, tests the pattern against the record's whole text, and passes it on with
 * the file's absolute path and its first line number. The pending fields carry the unfinished
 * record from one line to the next.
 */
package oracle.rat.tfa.tnt.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.processors.MessageProcessor;
import oracle.rat.tfa.tnt.records.AccessRecord;
import oracle.rat.tfa.tnt.records.ActivityRecord;
import oracle.rat.tfa.tnt.records.BasicRecord;
import oracle.rat.tfa.tnt.records.OSWatcherRecord;
import oracle.rat.tfa.tnt.records.Record;

/**
 * Reads a log file into records and hands each one to a processor with its Source (file and line).
 * Formats:
 * <ul>
 * <li>basic: "2024-01-15 10:00:00[.123] [TYPE[:]] [[thread]] text"; lines that do not start with
 * a timestamp continue the message before them.</li>
 * <li>access: web server access log lines, "client ident user [timestamp] "GET /path HTTP/1.1" ...".</li>
 * <li>activity: "&lt;activity time="..." event="SIGNON"&gt;&lt;client Name="..." .../&gt;&lt;/activity&gt;",
 * one event a line.</li>
 * <li>oswatcher: snapshots, each starting at a "zzz ***&lt;timestamp&gt;" line.</li>
 * </ul>
 * With a pattern set, only records whose text matches it (in any case) are handed on.
 */
public class EmailLogParser {

  public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  public static final String BASIC = "basic";
  public static final String ACCESS = "access";
  public static final String ACTIVITY = "activity";
  public static final String OSWATCHER = "oswatcher";

  /**
   * Groups are: 1, the timestamp with a space or T, with any fraction after '.' or ',' dropped; 2,
   * an optional uppercase word of two or more characters, taken as the type; 3, an optional
   * bracketed thread; 4, the rest. For "2024-01-15T10:00:00,123 ERROR: [main] Disk full" they are
   * the timestamp, "ERROR", "main" and "Disk full". A text starting with an uppercase word, such
   * as "OK done", also yields the type "OK".
   */
  private static final Pattern BASIC_LINE = Pattern.compile(
      "^(\\d{4}-\\d\\d-\\d\\d[ T]\\d\\d:\\d\\d:\\d\\d)(?:[.,]\\d+)?\\s+(?:([A-Z][A-Z0-9_-]+):?(?:\\s+|$))?"
      + "(?:\\[([^\\]]*)\\]\\s*)?(.*)$");
  /**
   * Groups are: 1, the third field; 2, the bracketed timestamp; 3, the request path after an
   * optional uppercase method. Anything after the closing quote is ignored.
   */
  private static final Pattern ACCESS_LINE = Pattern.compile(
      "^\\S+ \\S+ (\\S+) \\[([^\\]]+)\\] \"(?:[A-Z]+ )?(\\S+)[^\"]*\"");
  /**
   * A name="value" pair, whose value cannot contain a double quote.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w.-]+)=\"([^\"]*)\"");
  private static final Pattern CLIENT = Pattern.compile("<client\\s([^>]*)>");

  private String format;
  private String host;
  private Pattern pattern;
  /**
   * Both counts run across every file this instance parses, because parse never resets them.
   */
  private int recordCount = 0;
  private int matchCount = 0;

  // the record being read, its text and first line
  private Record pending;
  private StringBuffer pendingText;
  private int pendingLine;

  /**
   * @param format one of BASIC, ACCESS, ACTIVITY, OSWATCHER
   * @param host host of OSWatcher snapshots
   */
  public EmailLogParser(String format, String host) {
    if (!BASIC.equals(format) && !ACCESS.equals(format) && !ACTIVITY.equals(format) && !OSWATCHER.equals(format)) {
      throw new IllegalArgumentException("Unknown log format: " + format);
    }
    this.format = format;
    this.host = host;
  }

  public void setPattern(Pattern pattern) {
    this.pattern = pattern;
  }

  /**
   * @return records read from all files parsed
   */
  public int getRecordCount() {
    return recordCount;
  }

  /**
   * @return records handed to the processor
   */
  public int getMatchCount() {
    return matchCount;
  }

  public void parse(File file, MessageProcessor processor) throws IOException {
    BufferedReader reader = new BufferedReader(new FileReader(file));
    try {
      String line;
      int lineNumber = 0;
      // Drops any record left over from an earlier parse that threw, so that record is not handed
      // on with this file.
      pending = null;
      while ((line = reader.readLine()) != null) {
        lineNumber++;
        // A line that opens a record first ends the one before it, so each record is handed on
        // before the next one is kept.
        Record record = startRecord(line);
        if (record != null) {
          handOn(file, processor);
          pending = record;
          pendingText = new StringBuffer(line);
          pendingLine = lineNumber;
        } else if (pending != null && (BASIC.equals(format) || OSWATCHER.equals(format))) {
          if (pending instanceof BasicRecord) {
            ((BasicRecord) pending).appendLine(line);
          } else {
            ((OSWatcherRecord) pending).addLine(line);
          }
          pendingText.append('\n').append(line);
        }
      }
      // Without this call, the file's last record would never be handed on.
      handOn(file, processor);
    } finally {
      reader.close();
    }
  }

  private void handOn(File file, MessageProcessor processor) {
    if (pending == null) {
      return;
    }
    recordCount++;
    // find() matches anywhere in the text, continuation lines included. Every record adds to
    // recordCount, but only matching records add to matchCount.
    if (pattern == null || pattern.matcher(pendingText).find()) {
      matchCount++;
      processor.process(pending, new Source(file.getAbsolutePath(), null, String.valueOf(pendingLine)));
    }
    pending = null;
  }

  /**
   * @return the record a line starts, null if it starts none
   */
  private Record startRecord(String line) {
    if (OSWATCHER.equals(format)) {
      return line.startsWith(OSWatcherRecord.MARKER) ? new OSWatcherRecord(line, host) : null;
    }
    if (BASIC.equals(format)) {
      Matcher m = BASIC_LINE.matcher(line);
      return m.matches() ? new BasicRecord(m.group(1).replace('T', ' '), null, m.group(2), m.group(3), m.group(4)) : null;
    }
    if (ACCESS.equals(format)) {
      Matcher m = ACCESS_LINE.matcher(line);
      return m.find() ? new AccessRecord(m.group(2), m.group(1), m.group(3)) : null;
    }
    // Event attributes are read only from the text before the first <client tag, so a client
    // attribute named time or event cannot stand in for them. A line without a time attribute
    // starts no record.
    int client = line.indexOf("<client");
    HashMap event = attributes(client > -1 ? line.substring(0, client) : line);
    if (event.get("time") == null) {
      return null;
    }
    Matcher m = CLIENT.matcher(line);
    // The client's attributes come from the first client tag and are null when there is none.
    return new ActivityRecord((String) event.get("time"), (String) event.get("event"), m.find() ? attributes(m.group(1)) : null);
  }

  private HashMap attributes(String text) {
    HashMap result = new HashMap();
    Matcher m = ATTRIBUTE.matcher(text);
    while (m.find()) {
      // A name seen twice keeps its last value, and names are case-sensitive.
      result.put(m.group(1), m.group(2));
    }
    return result;
  }
}
