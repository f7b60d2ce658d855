/*
 * Reads the inventoried files incrementally. scan() walks every FileEntity, and scanFile() resumes
 * each file at the byte offset kept in the read map, splits it into lines, dates each line, picks
 * the line's event kind and stores an Event when that kind is one this scanner was built for. The
 * read map lives only in this object, so the same scanner must be reused to read only new lines; a
 * new scanner starts each file from the beginning.
 */
package oracle.rat.tfa;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.Event;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;

/**
 * Reads the lines of the inventoried files and stores the events of the kinds it was given. A
 * line is an event of the first kind whose pattern it holds; the lines after "parameters with
 * non-default values" that read "name = value" are database parameters. An event's time is the
 * last time read at the start of a line, with the date format of the file's type (and the common
 * formats unless the type uses its own only), else the time the file was modified. The scanner
 * remembers how far each file was read: the next scan reads only the lines added since. Of a line
 * longer than 8 KB only the first 8 KB are read.
 */
public class EventScanner {

  public static final List<Class<? extends Event>> INSTANCE_EVENTS =
      Arrays.<Class<? extends Event>>asList(InstanceStartup.class, InstanceShutdown.class);
  public static final List<Class<? extends Event>> OTHER_EVENTS = Arrays.<Class<? extends Event>>asList(
      DatabaseParameter.class, DatabaseGeneralError.class, AlertClusterEviction.class,
      AlertClusterReconfiguration.class, Generic.class, AdrIncident.class);

  /**
   * A mutable list, filled once by the static block from the two lists above.
   */
  public static final List<Class<? extends Event>> ALL_EVENTS = new ArrayList<Class<? extends Event>>();
  static {
    ALL_EVENTS.addAll(INSTANCE_EVENTS);
    ALL_EVENTS.addAll(OTHER_EVENTS);
  }

  /**
   * Kinds are tried in this order and the first match wins: a line holding both an ORA- code and
   * the word error is a DatabaseGeneralError, and Generic, last, takes what none of the others
   * matched.
   */
  private static final Object[][] KINDS = {
      {InstanceStartup.class, Pattern.compile("Starting ORACLE instance")},
      {InstanceShutdown.class, Pattern.compile("Shutting down instance|Instance shutdown complete")},
      {AlertClusterEviction.class, Pattern.compile("(?i)evict")},
      {AlertClusterReconfiguration.class, Pattern.compile("(?i)reconfiguration")},
      {AdrIncident.class, Pattern.compile("(?i)\\bincident\\b")},
      {DatabaseGeneralError.class, Pattern.compile("ORA-\\d{5}")},
      {Generic.class, Pattern.compile("(?i)\\b(error|fatal|severe)\\b")}};
  private static final Pattern PARAMETERS = Pattern.compile("(?i)parameters with non-default values");
  /**
   * A parameter line must start with whitespace, then name = value, e.g. "  processes = 300";
   * matches() requires the whole line to fit.
   */
  private static final Pattern PARAMETER = Pattern.compile("\\s+\\w+\\s*=\\s*\\S.*");
  private static final int MAX_LINE_BYTES = 8192;
  private static final String[] COMMON_DATE_FORMATS =
      {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "EEE MMM dd HH:mm:ss yyyy"};

  private final List<Class<? extends Event>> kinds = new ArrayList<Class<? extends Event>>();
  private final Map<String, FileType> fileTypes = new HashMap<String, FileType>();
  /** File name to {bytes read, time of the last line read}. */
  private final Map<String, long[]> read = new HashMap<String, long[]>();

  public EventScanner(List<Class<? extends Event>> kinds) {
    this.kinds.addAll(kinds);
    Vector<FileType> types = new Vector<FileType>();
    FileTypePatternXMLReader.processXML(types, Properties.fileTypesXml);
    for (FileType type : types) {
      fileTypes.put(type.getName(), type);
    }
  }

  /** Scans what was added to each inventoried file since the last scan; the number of events found. */
  public int scan() throws InterruptedException {
    int found = 0;
    String host = new Host().getHostname().trim();
    for (FileEntity file : DbManager.getInstance().getAllEntities(FileEntity.class).entities()) {
      // Checked only between files; a file once started is read to its end.
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
      try {
        found += scanFile(file, host);
      } catch (IOException e) {
        Output.printTrace("EventScanner : cannot read " + file.getFileName(), 2);
      }
    }
    return found;
  }

  private int scanFile(FileEntity file, String host) throws IOException {
    File f = new File(file.getFileName());
    long[] state = read.get(file.getFileName());
    // A new file, or one now shorter than the bytes already read, is read from the start, with the
    // file's modification time as the event time until a line gives one.
    if (state == null || f.length() < state[0]) {
      state = new long[] {0, f.lastModified()};
      read.put(file.getFileName(), state);
    }
    // Nothing added since the last scan, so the file is not opened.
    if (f.length() == state[0]) {
      return 0;
    }
    List<SimpleDateFormat> formats = dateFormats(fileTypes.get(file.getFileType()));
    int found = 0;
    boolean inParameters = false;
    FileInputStream fin = new FileInputStream(f);
    fin.getChannel().position(state[0]);
    InputStream in = new BufferedInputStream(fin);
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    long lineBytes = 0;
    try {
      for (int b; (b = in.read()) != -1;) {
        if (b != '\n') {
          // Bytes past 8 KB are counted but not kept, so the offset still moves over the whole
          // line. Example: a 10,000-byte line keeps 8,192 bytes and adds 10,001 to state[0].
          if (lineBytes++ < MAX_LINE_BYTES) {
            line.write(b);
          }
          continue;
        }
        // Only a completed line advances the offset; a last line without a newline is read again
        // in full by the next scan.
        state[0] += lineBytes + 1;
        lineBytes = 0;
        // ISO-8859-1 maps every byte to one char, so any byte sequence decodes; stripping trailing
        // whitespace also removes a \r.
        String text = line.toString("ISO-8859-1").replaceAll("\\s+$", "");
        line.reset();
        Date time = timeOf(text, formats);
        if (time != null) {
          // The time carries over: a line with no time of its own takes the last one seen, across
          // scans too, since it is kept in state[1].
          state[1] = time.getTime();
        }
        Class<? extends Event> kind = null;
        // Inside a parameter section a name = value line is a DatabaseParameter; the first line
        // that is not one ends the section and is classified as usual.
        if (inParameters && PARAMETER.matcher(text).matches()) {
          kind = DatabaseParameter.class;
        } else {
          // The header line opens the section and is itself never an event.
          inParameters = PARAMETERS.matcher(text).find();
          for (int i = 0; i < KINDS.length && kind == null && !inParameters; i++) {
            if (((Pattern) KINDS[i][1]).matcher(text).find()) {
              kind = (Class<? extends Event>) KINDS[i][0];
            }
          }
        }
        // Lines of kinds not asked for are still classified, which keeps the parameter section
        // tracked, but nothing is stored.
        if (kind != null && kinds.contains(kind)) {
          try {
            // Every Event class needs a public (host, time, file name, text) constructor; a
            // missing one becomes an IllegalStateException, which scan() does not catch.
            kind.getConstructor(String.class, Date.class, String.class, String.class)
                .newInstance(host, new Date(state[1]), file.getFileName(), text.trim()).store();
            found++;
          } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    } finally {
      in.close();
    }
    return found;
  }

  private static List<SimpleDateFormat> dateFormats(FileType type) {
    List<String> patterns = new ArrayList<String>();
    // The type's own pattern is tried first, so it wins over the common formats.
    if (type != null && type.getDatePattern() != null) {
      patterns.add(type.getDatePattern());
    }
    // A file type not found in the map gets the common formats only.
    if (type == null || !type.isUseDfOnly()) {
      patterns.addAll(Arrays.asList(COMMON_DATE_FORMATS));
    }
    List<SimpleDateFormat> formats = new ArrayList<SimpleDateFormat>();
    for (String p : patterns) {
      SimpleDateFormat format = new SimpleDateFormat(p, Locale.ENGLISH);
      // Strict parsing rejects out-of-range fields such as month 13.
      format.setLenient(false);
      formats.add(format);
    }
    return formats;
  }

  /** The time at the start of the line; a format without a year gives the latest such time not ahead of now. */
  private static Date timeOf(String line, List<SimpleDateFormat> formats) {
    for (SimpleDateFormat format : formats) {
      // Parsing from position 0 needs only the line to begin with a date; any text after it is
      // ignored.
      Date time = format.parse(line, new ParsePosition(0));
      // A pattern without y parses into the year 1970, so the current year is set instead, or the
      // year before when that would lie in the future. Example: a line stamped late in December
      // and read in early January gets last year.
      if (time != null && !format.toPattern().contains("y")) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        c.setTime(time);
        c.set(Calendar.YEAR, year);
        if (c.getTimeInMillis() > System.currentTimeMillis()) {
          c.set(Calendar.YEAR, year - 1);
        }
        time = c.getTime();
      }
      if (time != null) {
        return time;
      }
    }
    return null;
  }
}
