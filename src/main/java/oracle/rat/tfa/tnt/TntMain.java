/*
 * Turns one tnt command line into a printed report and returns its exit status. It validates the
 * options and loads the configuration, then either hands off to a configured Worker or builds the
 * search's processor by reflection. For a processor search, the window options are set on the
 * processor, and EmailLogParser feeds it every record of each configured file. The processor's
 * counts then become heading, type, custom and metric messages. One messages list is shared from
 * the configuration load onward, so its entries print in the order they were added. Processor
 * abilities are found with instanceof, so one path serves scraper, typed, timed, counting and
 * recording processors.
 */
package oracle.rat.tfa.tnt;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.parsers.EmailLogParser;
import oracle.rat.tfa.tnt.processors.BaseMessageProcessor;
import oracle.rat.tfa.tnt.processors.CustomCounter;
import oracle.rat.tfa.tnt.processors.MessageProcessor;
import oracle.rat.tfa.tnt.processors.ScraperMessageProcessor;
import oracle.rat.tfa.tnt.processors.TimedRecordProcessor;
import oracle.rat.tfa.tnt.processors.TypedMessageProcessor;
import oracle.rat.tfa.tnt.recorders.Recordable;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.RuntimeSQLException;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * The start of the tnt searches, run by ext/tnt/bin/tnt. It reads the configuration that
 * "tfactl createtntprop" writes, creates the processor it names for the search, hands the processor
 * each record of the search's files and prints its report. Configuration keys, per search name:
 * &lt;search&gt;.processor (class name), .files (comma separated), .format (a log format of
 * EmailLogParser) and .dateformat (of the records' timestamps); "searches" lists the names and
 * "timezone" the zone of the logs. &lt;search&gt;.metric names the group of keys (&lt;metric&gt;.service,
 * .component, .subcomponent, .metricname, .host) under which a Recordable processor records its
 * counts; &lt;search&gt;.worker names a Worker to run instead of a processor. -u takes a user name
 * that ParameterGenerator turns into the pattern (parameter.generator.* keys).
 */
public class TntMain {

  /**
   * Given to HelpFormatter as the syntax line; usage prints it with USAGE_FOOTER below the option
   * list.
   */
  public static final String USAGE = "tnt -c <config> [-e] [-p <pattern> | -u <user>] [-t <type>] "
    + "[-s <start> -l <end> | -d <date>] [-w <file>] <search> [<interval>]";
  public static final String USAGE_FOOTER = "dates: yyyy-MM-dd[ HH:mm[:ss]]; interval: <n>[m|h|d], "
    + "how far back from now (minutes when no unit)";
  /**
   * A MessageFormat pattern with four slots, handed to the configuration loader and not filled in
   * this class.
   */
  public static final String DUPLICATE_WARNING = "Warning: property {0} in {1} is set to {2}, replacing {3}";
  /**
   * These error texts begin with Error, so run's catch blocks print them unchanged instead of
   * adding a second prefix; format fills {0} and {1}.
   */
  public static final String ERROR_RANGE = "Error: -s and -l must be given together";
  public static final String ERROR_DATE_CLASH = "Error: -d cannot be used with -s and -l";
  public static final String ERROR_DATE = "Error: invalid date {0}, use yyyy-MM-dd[ HH:mm[:ss]]";
  public static final String ERROR_INTERVAL = "Error: invalid interval {0}, use <n>[m|h|d]";
  public static final String ERROR_SEARCH = "Error: unknown search {0}, the configuration has: {1}";
  public static final String ERROR_SCRAPER_DATES = "Error: search {0} selects dates with -d only";
  /**
   * Used for every date in the headings and occurrence lines, formatted in the default time zone,
   * which run may have replaced with the configured one.
   */
  public static final String REPORT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /**
   * parseDate tries these in this order, and its index also sets how far a range end is pushed: 0
   * not at all, 1 to the minute's end, 2 to the day's end; reordering breaks that mapping.
   */
  private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
  /**
   * Digits followed by an optional m, h or d in either case; matched against the whole text, so a
   * sign, a space or any other unit is refused.
   */
  private static final Pattern INTERVAL = Pattern.compile("(\\d+)([mhdMHD]?)");

  /**
   * The exit status is run's result: 0 for a printed report, 1 for any error or usage text.
   */
  public static void main(String[] args) {
    System.exit(run(args, System.out));
  }

  /**
   * -c is marked required, so parsing without it fails and run answers with usage; the same
   * definitions are rebuilt for the help text and for the re-parse in withPattern.
   */
  static Options getOptions() {
    Options options = new Options();
    Option config = new Option("c", true, "tnt configuration file");
    config.setRequired(true);
    options.addOption(config);
    options.addOption("e", false, "extended output");
    options.addOption("p", true, "pattern the messages must match");
    options.addOption("u", true, "user whose name or id the messages must match");
    options.addOption("t", true, "message type pattern (default ERROR)");
    options.addOption("s", true, "start of the date range");
    options.addOption("l", true, "end of the date range");
    options.addOption("d", true, "a single date");
    options.addOption("w", true, "file for the OSWatcher details");
    return options;
  }

  /**
   * Runs one search, printing to out.
   *
   * @return 0 when the report was printed, 1 on an error
   */
  public static int run(String[] args, PrintStream out) {
    // Taken before parsing, so the elapsed time in the statistics covers configuration loading,
    // file parsing and rendering.
    long started = System.currentTimeMillis();
    CommandLine cmd;
    try {
      cmd = new DefaultParser().parse(getOptions(), args);
    } catch (org.apache.commons.cli.ParseException e) {
      return usage(out, "Error: " + e.getMessage());
    }
    // Blank positionals are dropped, so an empty quoted argument counts as neither the search name
    // nor the interval.
    ArrayList positional = new ArrayList();
    for (int i = 0; i < cmd.getArgs().length; i++) {
      if (StringUtils.hasValue(cmd.getArgs()[i].trim())) {
        positional.add(cmd.getArgs()[i].trim());
      }
    }
    if (positional.size() < 1 || positional.size() > 2) {
      return usage(out, "Error: give a search name and at most an interval");
    }
    // The name is lower-cased before every configuration lookup, so search keys must be written in
    // lower case: ERRORS on the command line reads errors.processor.
    String search = ((String) positional.get(0)).toLowerCase();
    String interval = positional.size() > 1 ? (String) positional.get(1) : null;
    // Unequal booleans mean exactly one of -s and -l was given; both or neither pass.
    if (cmd.hasOption("s") != cmd.hasOption("l")) {
      return usage(out, ERROR_RANGE);
    }
    // Only -s needs testing, since the check above already guarantees -l comes with it.
    if (cmd.hasOption("d") && cmd.hasOption("s")) {
      return usage(out, ERROR_DATE_CLASH);
    }

    // Never null here, because parsing fails earlier when the required -c option is missing.
    File configFile = new File(cmd.getOptionValue("c"));
    Properties config = new Properties();
    ArrayList messages = new ArrayList();
    try {
      // The messages list goes in with DUPLICATE_WARNING and is rendered with the report after all
      // files are parsed, so whatever the loader adds prints after the INFO lines but before the
      // headings.
      MiscUtils.loadConfigurationProperties(configFile, messages, config, DUPLICATE_WARNING);
    } catch (IOException e) {
      out.println("Error: unable to read the tnt configuration " + configFile + ": " + e.getMessage());
      return 1;
    }
    // The default zone is replaced before any date is parsed or formatted, so -s, -l, -d and every
    // report date use the configured zone; TimeZone.getTimeZone gives GMT for an ID it does not
    // know.
    if (StringUtils.hasValue(config.getProperty("timezone"))) {
      TimeZone.setDefault(TimeZone.getTimeZone(config.getProperty("timezone")));
    }
    // A worker search is checked first and receives the raw arguments, not cmd, so the -u rewrite
    // and the processor checks below never apply to it.
    if (config.getProperty(search + ".worker") != null) {
      return runWorker(config.getProperty(search + ".worker"), args, config, messages, out);
    }
    String processorClass = config.getProperty(search + ".processor");
    if (processorClass == null) {
      out.println(format(ERROR_SEARCH, search, config.getProperty("searches", "")));
      return 1;
    }

    // -u is turned into a pattern and swapped in as -p, so all code below sees only -p.
    if (cmd.hasOption("u")) {
      try {
        cmd = withPattern(cmd, new ParameterGenerator().generateParameter(cmd, config));
      } catch (RuntimeException e) {
        out.println(e.getMessage().startsWith("Error") ? e.getMessage() : "Error: " + e.getMessage());
        return 1;
      } catch (org.apache.commons.cli.ParseException e) {
        return usage(out, "Error: " + e.getMessage());
      }
    }

    try {
      // Everything up to the report runs in one try, so an IllegalArgumentException from processor
      // creation or from date or interval parsing ends the run with status 1. A number too large
      // for an int also ends it this way, since NumberFormatException is an
      // IllegalArgumentException.
      MessageProcessor processor = createProcessor(processorClass, out);
      String host = MiscUtils.getHostName();
      processor.setCommandLine(cmd);
      processor.setDefaultHost(host);
      if (StringUtils.hasValue(config.getProperty(search + ".dateformat"))) {
        processor.setDateFormat(config.getProperty(search + ".dateformat"));
      }
      MiscUtils.setConfigurationAwareProperties(processor, config, configFile);
      // With no format key for the search, the parser falls back to EmailLogParser.BASIC; it also
      // gets the local host name.
      EmailLogParser parser = new EmailLogParser(config.getProperty(search + ".format", EmailLogParser.BASIC), host);
      // The scraper is tested first, so setWindow is never called for it. It accepts -d only, so a
      // range or an interval fails once the processor exists but before any file is read.
      if (processor instanceof ScraperMessageProcessor) {
        if (cmd.hasOption("s") || interval != null) {
          out.println(format(ERROR_SCRAPER_DATES, search, null));
          return 1;
        }
        setScraperMatches((ScraperMessageProcessor) processor, cmd);
      } else if (processor instanceof BaseMessageProcessor) {
        setWindow((BaseMessageProcessor) processor, cmd, interval);
        // The parser filters by -p unless the processor is a TimedRecordProcessor, which gets the
        // pattern only through setParameter in setWindow; addHeadings uses the same test for its
        // pattern line.
        if (cmd.hasOption("p") && !(processor instanceof TimedRecordProcessor)) {
          parser.setPattern(Pattern.compile(cmd.getOptionValue("p"), Pattern.CASE_INSENSITIVE));
        }
      }
      // init's messages follow the configuration warnings in the list and print before the
      // headings.
      Renderable[] initMessages = processor.init();
      for (int i = 0; i < initMessages.length; i++) {
        messages.add(initMessages[i]);
      }

      SearchResult result = new SearchResult();
      // Commons-lang split merges adjacent commas and returns no elements for an empty string, so
      // a search without files reports zero counts instead of failing.
      String[] files = org.apache.commons.lang.StringUtils.split(config.getProperty(search + ".files", ""), ",");
      for (int i = 0; i < files.length; i++) {
        File file = new File(files[i].trim());
        // The INFO line prints at once, ahead of the rendered report, and is also kept in the
        // result for the statistics.
        Renderable info = new PlainText("INFO: analyzing file: " + file.getPath());
        try {
          out.println(info.render(0));
          parser.parse(file, processor);
        } catch (IOException e) {
          info = new FatalMessage(file.getPath() + ": " + e.getMessage());
          out.println(info.render(0));
        }
        result.addInfoMessage(info);
      }

      if (processor instanceof BaseMessageProcessor) {
        BaseMessageProcessor base = (BaseMessageProcessor) processor;
        // Headings are built after all files are parsed, so the parser and processor counts are
        // final; they collect in result and are then copied into messages.
        addHeadings(result, base, parser, cmd, interval);
        for (int i = 0; i < result.getHeadingMessages().length; i++) {
          messages.add(result.getHeadingMessages()[i]);
        }
        if (processor instanceof TypedMessageProcessor) {
          addTypedReport(messages, (TypedMessageProcessor) processor);
        }
      }
      if (processor instanceof CustomCounter) {
        ((CustomCounter) processor).generateMessages(messages);
      }
      // Recording needs both a metric key and a Recordable processor; the window end falls back to
      // now when the processor has none, as with an interval.
      if (config.getProperty(search + ".metric") != null && processor instanceof Recordable) {
        BaseMessageProcessor base = (BaseMessageProcessor) processor;
        Date end = base.getMatchingDateEndDate() == null ? new Date() : base.getMatchingDateEndDate();
        ((Recordable) processor).record(messages, base.getMatchingDateStartDate(), end,
          config.getProperty(search + ".metric").trim(), config);
      }
      // Everything gathered so far prints here in insertion order: configuration warnings, init
      // messages, headings, the typed report, custom counts, then anything recorded.
      MiscUtils.renderMessages(out, messages);

      // Statistics follow the report only for BaseMessageProcessor searches; the pattern is
      // whatever -p holds after the -u rewrite, and the type filter appears only for typed
      // processors.
      if (processor instanceof BaseMessageProcessor) {
        SearchStatistics stats = new SearchStatistics();
        stats.setComponent(search);
        stats.setHost(host);
        stats.setInterval(interval);
        stats.setPattern(cmd.getOptionValue("p"));
        if (processor instanceof TypedMessageProcessor) {
          stats.setFilter(((TypedMessageProcessor) processor).getTypeMatch());
        }
        SearchStatistics.deriveStatistics(stats, result);
        stats.setElapsedTime(System.currentTimeMillis() - started);
        out.println(stats);
      }
      return 0;
    } catch (IllegalArgumentException e) {
      out.println(e.getMessage().startsWith("Error") ? e.getMessage() : "Error: " + e.getMessage());
      return 1;
    } catch (RuntimeSQLException e) {
      out.println("Error: " + e.getMessage());
      return 1;
    }
  }

  /** The command line with the pattern a user name gave in place of -u, as its -p. */
  private static CommandLine withPattern(CommandLine cmd, String pattern) throws org.apache.commons.cli.ParseException {
    // The parsed options are turned back into arguments, leaving out -u, so the required -c and
    // every other option survive the re-parse; each option keeps its first value only.
    ArrayList args = new ArrayList();
    Option[] options = cmd.getOptions();
    for (int i = 0; i < options.length; i++) {
      if (!"u".equals(options[i].getOpt())) {
        args.add("-" + options[i].getOpt());
        if (options[i].hasArg()) {
          args.add(options[i].getValue());
        }
      }
    }
    args.add("-p");
    args.add(pattern);
    args.addAll(java.util.Arrays.asList(cmd.getArgs()));
    // A ParseException from this re-parse reaches run, which answers with usage.
    return new DefaultParser().parse(getOptions(), (String[]) args.toArray(new String[0]));
  }

  /** Runs the Worker the configuration names for the search, then prints the messages it left. */
  private static int runWorker(String className, String[] args, Properties config, ArrayList messages, PrintStream out) {
    try {
      // The class needs a public no-argument constructor; any failure while creating or running
      // it, including a class that is not a Worker, is caught below.
      Worker worker = (Worker) Class.forName(className.trim()).getConstructor(new Class[0]).newInstance(new Object[0]);
      // The worker gets System.err as its second stream, the messages list already holding any
      // configuration warnings, and false for case sensitivity.
      worker.init(out, System.err, args, config, messages, false);
      worker.work();
      worker.finish();
      MiscUtils.renderMessages(out, messages);
      return 0;
    } catch (Exception e) {
      // String.valueOf keeps a null exception message from throwing here; such an exception prints
      // as Error: null.
      out.println(String.valueOf(e.getMessage()).startsWith("Error") ? e.getMessage() : "Error: " + e.getMessage());
      return 1;
    }
  }

  private static int usage(PrintStream out, String error) {
    out.println(error);
    // A PrintWriter over an OutputStream buffers its text, so the flush is needed for the help to
    // reach out before the method returns.
    java.io.PrintWriter writer = new java.io.PrintWriter(out);
    new HelpFormatter().printHelp(writer, 100, USAGE, null, getOptions(), 1, 2, USAGE_FOOTER);
    writer.flush();
    return 1;
  }

  private static String format(String pattern, String one, String two) {
    // MessageFormat prints a null argument as null; callers pass null only where the pattern has
    // no {1}.
    return new java.text.MessageFormat(pattern).format(new Object[] {one, two});
  }

  /**
   * Creates the processor by class name; a processor printing as it goes, such as the scraper, takes
   * the output stream.
   */
  private static MessageProcessor createProcessor(String className, PrintStream out) {
    try {
      Class type = Class.forName(className.trim());
      try {
        // A constructor taking a PrintStream is preferred, and the no-argument constructor is used
        // only when the class has none.
        Constructor printing = type.getConstructor(new Class[] {PrintStream.class});
        return (MessageProcessor) printing.newInstance(new Object[] {out});
      } catch (NoSuchMethodException e) {
        return (MessageProcessor) type.getConstructor(new Class[0]).newInstance(new Object[0]);
      }
    } catch (ReflectiveOperationException e) {
      // Any reflection failure, including a missing no-argument constructor, becomes an
      // IllegalArgumentException whose text starts with Error, so run prints it as it is.
      throw new IllegalArgumentException("Error: unable to create processor " + className + ": " + e);
    }
  }

  private static void setScraperMatches(ScraperMessageProcessor scraper, CommandLine cmd) {
    // The scraper gets -p, -t and -d as raw strings; unlike setWindow, nothing here parses the
    // date.
    if (cmd.hasOption("p")) {
      scraper.setMessageMatch(cmd.getOptionValue("p"), true);
    }
    if (cmd.hasOption("t")) {
      scraper.setTypeMatch(cmd.getOptionValue("t"));
    }
    if (cmd.hasOption("d")) {
      scraper.setDateMatch(cmd.getOptionValue("d"));
    }
  }

  /**
   * Sets the date window of the processor: a range (-s, -l), a whole day (-d), or an interval back
   * from now. Without any, every record is in it.
   */
  static void setWindow(BaseMessageProcessor processor, CommandLine cmd, String interval) {
    // -e and -p are passed on every call, and the parameter is null when there is no -p.
    processor.setExtendedOption(cmd.hasOption("e"));
    processor.setParameter(cmd.getOptionValue("p"));
    if (cmd.hasOption("t")) {
      processor.setTypeMatch(cmd.getOptionValue("t"));
    }
    // Precedence is range, then single date, then interval; run already rejects -d together with
    // -s, but -d given with an interval leaves the interval unused.
    if (cmd.hasOption("s")) {
      processor.setDateRangeStart(parseDate(cmd.getOptionValue("s"), false));
      processor.setDateRangeEnd(parseDate(cmd.getOptionValue("l"), true));
    } else if (cmd.hasOption("d")) {
      // A day-only -d spans from midnight to 23:59:59.999 of that day, one with hours and minutes
      // spans that minute, and one with seconds gives the same instant for start and end.
      processor.setDateRangeStart(parseDate(cmd.getOptionValue("d"), false));
      processor.setDateRangeEnd(parseDate(cmd.getOptionValue("d"), true));
    } else if (interval != null) {
      // The interval counts back from the moment the window is set, not from the last record.
      processor.setAgoBaseDate(new Date());
      processor.setMinutesAgo(parseInterval(interval));
    }
  }

  /**
   * Parses a date of the command line; a date without a time is the start of its day, or its last
   * millisecond when it ends a range.
   */
  static Date parseDate(String text, boolean endOfRange) {
    for (int i = 0; i < DATE_FORMATS.length; i++) {
      SimpleDateFormat format = new SimpleDateFormat(DATE_FORMATS[i]);
      // Non-lenient, so an out-of-range field such as month 13 or minute 61 throws ParseException
      // instead of rolling over.
      format.setLenient(false);
      try {
        Date date = format.parse(text.trim());
        // parse ignores text after what the pattern uses and accepts one-digit fields; comparing
        // the re-formatted length refuses both. For example, a one-digit month re-formats one
        // character longer than the input, and seconds after the yyyy-MM-dd HH:mm pattern leave
        // the input longer.
        if (format.format(date).length() != text.trim().length()) {
          continue;
        }
        // A range start, or any value with seconds, is returned as parsed.
        if (!endOfRange || i == 0) {
          return date;
        }
        // the end of the minute or of the day
        return new Date(date.getTime() + (i == 1 ? 60000L : 86400000L) - 1);
      } catch (ParseException e) {
        // try the next format
      }
    }
    throw new IllegalArgumentException(format(ERROR_DATE, text, null));
  }

  /**
   * @return the interval in minutes
   */
  static int parseInterval(String text) {
    // matches needs the whole text: 90 gives 90 minutes, 2h gives 120, 3D gives 4320, and 1w or -5
    // is refused.
    Matcher m = INTERVAL.matcher(text);
    if (!m.matches()) {
      throw new IllegalArgumentException(format(ERROR_INTERVAL, text, null));
    }
    int value = Integer.parseInt(m.group(1));
    // group(2) is empty when no unit is given, which falls through to plain minutes.
    String unit = m.group(2).toLowerCase();
    return "h".equals(unit) ? value * 60 : "d".equals(unit) ? value * 1440 : value;
  }

  private static void addHeadings(SearchResult result, BaseMessageProcessor processor, EmailLogParser parser,
      CommandLine cmd, String interval) {
    // The label follows setWindow's precedence: range, single date, interval, otherwise all dates.
    String window = cmd.hasOption("s") ? "date range" : cmd.hasOption("d") ? "date" : interval != null
      ? "interval " + interval : "all dates";
    // Typed processors count matches as timestamp errors; for the others, Match count equals the
    // Messages matching count.
    int matches = (processor instanceof TypedMessageProcessor) ? processor.getTimestampErrorCount()
      : processor.getTimestampMessageCount();
    result.addHeadingMessage(new LabelledText("Total message count", comma(parser.getRecordCount())));
    if (cmd.hasOption("p") && !(processor instanceof TimedRecordProcessor)) {
      result.addHeadingMessage(new LabelledText("Pattern matches", comma(parser.getMatchCount())
        + " (" + cmd.getOptionValue("p") + ")"));
    }
    result.addHeadingMessage(new LabelledText("Messages matching " + window, comma(processor.getTimestampMessageCount())));
    result.addHeadingMessage(new LabelledText("Match count", comma(matches)
      + (processor instanceof TypedMessageProcessor ? " of type " + processor.getTypeMatch() : "")));
    // Each date line is added only when its start date is set.
    if (processor.getReportStartDate() != null) {
      result.addHeadingMessage(new LabelledText("Messages from", date(processor.getReportStartDate()) + " to "
        + date(processor.getReportEndDate())));
    }
    if (processor.getMatchingDateStartDate() != null) {
      result.addHeadingMessage(new LabelledText("Matching from", date(processor.getMatchingDateStartDate()) + " to "
        + date(processor.getMatchingDateEndDate())));
    }
  }

  /**
   * Adds the message types seen in the date window, then the messages of the matching type, each with
   * its count and first and last time, in all and per host.
   */
  private static void addTypedReport(ArrayList messages, TypedMessageProcessor processor) {
    messages.add(new PlainText(""));
    messages.add(new PlainText("Message types (count, first and last time, per host):"));
    addOccurrences(messages, processor.getTypes(), false);
    messages.add(new PlainText(""));
    messages.add(new PlainText("Messages of type " + processor.getTypeMatch() + " (count, first and last time, per host):"));
    // Matching messages print their text on a line of its own with a total line beneath, whereas
    // types serve directly as the labels of their total lines.
    addOccurrences(messages, processor.getErrors(), true);
  }

  private static void addOccurrences(ArrayList messages, HashMap occurrences, boolean textFirst) {
    // Copied into a TreeMap, so types and hosts print in sorted key order rather than HashMap
    // order.
    Iterator keys = new TreeMap(occurrences).keySet().iterator();
    while (keys.hasNext()) {
      String key = (String) keys.next();
      // Each value maps a host to its count, the host plus the first or last token to an Instance,
      // and the total token to the overall count.
      HashMap hostMap = (HashMap) occurrences.get(key);
      if (textFirst) {
        messages.add(new PlainText(key));
      }
      messages.add(new LabelledText(textFirst ? "total" : key, occurrence(hostMap, TypedMessageProcessor.HOST_TOTAL_TOKEN)));
      Iterator hosts = new TreeMap(hostMap).keySet().iterator();
      while (hosts.hasNext()) {
        String hostKey = (String) hosts.next();
        // Skips the total entry and every first or last entry, leaving plain host keys; testing
        // the total token as a prefix also drops the total's own first and last entries.
        if (!hostKey.startsWith(TypedMessageProcessor.HOST_TOTAL_TOKEN)
          && !hostKey.endsWith(TypedMessageProcessor.HOST_FIRST_TOKEN) && !hostKey.endsWith(TypedMessageProcessor.HOST_LAST_TOKEN)) {
          messages.add(new LabelledText("  " + hostKey, occurrence(hostMap, hostKey)));
        }
      }
    }
  }

  private static String occurrence(HashMap hostMap, String key) {
    // The key's value must be an Integer; first and last times are appended only when a first
    // Instance is stored, and the last one is then read along with it.
    StringBuffer text = new StringBuffer(comma(((Integer) hostMap.get(key)).intValue()));
    Instance first = (Instance) hostMap.get(key + TypedMessageProcessor.HOST_FIRST_TOKEN);
    Instance last = (Instance) hostMap.get(key + TypedMessageProcessor.HOST_LAST_TOKEN);
    if (first != null) {
      text.append("  first ").append(date(first.getTimestamp())).append(' ').append(first.getSource());
      text.append("  last ").append(date(last.getTimestamp())).append(' ').append(last.getSource());
    }
    return text.toString();
  }

  private static String comma(int value) {
    // Groups thousands with the default locale's separator, so 1234567 becomes 1,234,567 in an
    // English locale.
    return new java.text.DecimalFormat("#,##0").format(value);
  }

  private static String date(Date date) {
    // Formats in the default time zone, which run may have set from the timezone key.
    return new SimpleDateFormat(REPORT_DATE_FORMAT).format(date);
  }
}
