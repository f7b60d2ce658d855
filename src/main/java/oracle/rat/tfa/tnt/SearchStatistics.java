/*
 * Gathers the parameters and counters of one search session. Counters start at zero and grow
 * either through the increment methods or through deriveStatistics, which scans a SearchResult's
 * info messages for file counts and its labelled heading messages for message, match and interval
 * counts, parsing the numbers out of the text. Elapsed time is set rather than accumulated, and
 * toString flattens everything into one comma-separated key=value line.
 */
package oracle.rat.tfa.tnt;

import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Usage information collected for each session invocation.
 */
public class SearchStatistics {

  // search parameters
  private String
    username
    , service
    , component
    , host
    , interval
    , pattern
    , filter;

  // statistics
  private long
    elapsedTime,
    fileCount = 0,
    fileBadCount = 0,
    exceptionCount = 0,
    messageCount = 0,
    intervalCount = 0,
    matchCount = 0,
    hostMatchCount = 0;
  
  /**
   * Unset string fields appear as the text "null" in this line.
   */
  public String toString() {
    StringBuffer b = new StringBuffer("SearchStatistics: ");
    b.append("username="+username);
    b.append(",service="+service);
    b.append(",component="+component);
    b.append(",host="+host);
    b.append(",interval="+interval);
    b.append(",pattern="+pattern);
    b.append(",filter="+filter);
    b.append(",elapsed_time="+elapsedTime);
    b.append(",file_count="+fileCount);
    b.append(",file_bad_count=" + fileBadCount);
    b.append(",exception_count=" + exceptionCount);
    b.append(",message_count=" + messageCount);
    b.append(",interval_count=" + intervalCount);
    b.append(",match_count="+matchCount);
    b.append(",host_match_count="+hostMatchCount);
    return b.toString();
  }
  
  public long getFileCount() {
    return fileCount;
  }

  public long getFileBadCount() {
    return fileBadCount;
  }

  public long getExceptionCount() {
    return exceptionCount;
  }
  
  public long getMessageCount() {
    return messageCount;
  }
  
  public long getIntervalCount() {
    return intervalCount;
  }
  
  public long getMatchCount() {
    return matchCount;
  }

  public long getHostMatchCount() {
    return hostMatchCount;
  }

  public String getUsername() {
    return username;
  }
  
  public String getService() {
    return service;
  }

  public String getComponent() {
    return component;
  }

  public String getHost() {
    return host;
  }

  public String getInterval() {
    return interval;
  }

  public String getPattern() {
    return pattern;
  }

  public String getFilter() {
    return filter;
  }

  public long getElapsedTime() {
    return elapsedTime;
  }
  
  public void setUsername(String s) {
    username = s;
  }

  public void setService(String s) {
    service = s;
  }

  public void setComponent(String s) {
    component = s;
  }

  public void setHost(String s) {
    host = s;
  }

  public void setInterval(String s) {
    interval = s;
  }

  public void setPattern(String s) {
    pattern = s;
  }

  public void setFilter(String s) {
    filter = s;
  }

  public void setElapsedTime(long elapsed) {
    elapsedTime = elapsed;
  }
  
  /**
   * Raised once per heading whose match count is positive, so it counts headings with matches
   * rather than matches.
   */
  public void incrementHostMatchCount() {
    hostMatchCount++;
  }
    
  /**
   * Adds a batch of exceptions at once; the no-argument overload below adds one.
   */
  public void incrementExceptionCounter(int count) {
    exceptionCount += count;
  }
  
  public void incrementExceptionCounter() {
    exceptionCount++;
  }

  public void incrementFileCounter() {
    fileCount++;
  }

  public void incrementFileBadCounter() {
    fileBadCount++;
  }

  public void incrementMessageCounter(int i) {
    messageCount += i;
  }
  
  public void incrementMatchCounter(int i) {
    matchCount += i;
  }

  public void incrementIntervalCounter(int i) {
    intervalCount += i;
  }
  
  /**
   * Adds derived values to the supplied statistics, for example, the
   * bad file statistics which can only be derived from supplied feedback messages.
   */
  public static void deriveStatistics(SearchStatistics stats, SearchResult searchResult) {
    // A null result leaves the statistics unchanged; info messages are counted before heading
    // messages, but the two passes touch different counters.
    if (searchResult != null) {
      countInfoMessages(stats, searchResult.getInfoMessages());
      countHeadingMessages(stats, searchResult.getHeadingMessages());
    }
  }
  
  /**
   * Counts analyzed files and file read errors from the list of information
   * messages.
   */
  private static void countInfoMessages(SearchStatistics stats, Renderable[] messages) {
    if (messages != null) {
      for (int i=0; i<messages.length; i++) {
        // Null slots in the array are skipped rather than rendered.
        if (messages[i] != null) {
          countSingleInfoMessage(stats, messages[i]);
        }
      }
    }
  }

  /**
   * Counts an "analyzing file" or "FATAL READ ERROR" message.
   */
  private static void countSingleInfoMessage(SearchStatistics stats, Renderable message) {
    String text = message.render(0);
    // Prefixes are matched exactly and case-sensitively; any other message text leaves both file
    // counters untouched.
    if (text.startsWith("INFO: analyzing file: ")) {
      stats.incrementFileCounter();
    } else if (text.startsWith("FATAL READ ERROR: ")) {
      stats.incrementFileBadCounter();
    }
  }


  /**
   * Counts number of matches, matching messages and messages per interval from the set
   * of heading messages.
   */
  private static void countHeadingMessages(SearchStatistics stats, Renderable[] messages) {
    if (messages != null) {
      for (int i=0; i<messages.length; i++) {
        // heading messages are labelled
        if (messages[i] != null
            && messages[i] instanceof LabelledText) {
          // Only LabelledText entries carry the label and value pairs read below; other
          // renderables are ignored.
          countSingleHeadingMessage(stats, (LabelledText)messages[i]);
        }
      }
    }
  }

  /**
   * Counts number of matches, matching messages and messages per interval from a labelled
   * (heading) message.
   */
  private static void countSingleHeadingMessage(SearchStatistics stats, LabelledText message) {
    String label = message.getLabel();
    String value = message.getText();
    // Labels are checked in order, so a label matching none of the three cases adds nothing.
    if ("Total message count".equals(label)) { 
      stats.incrementMessageCounter(parseCount(value));
    } else if ("Match count".equals(label)) {
      int matchCount = parseCount(value);
      stats.incrementMatchCounter(matchCount);
      // A heading reporting 0 matches still adds 0 to the match count but does not count toward
      // hostMatchCount.
      if (matchCount > 0) {
        stats.incrementHostMatchCount();
      }
    } else if (label.startsWith("Messages matching")) {
      stats.incrementIntervalCounter(parseCount(value));
    }
  }

  /**
   * Pulls an integer from a text value, eliminating any number formatting
   * such as commas.
   */
  private static int parseCount(String value) {
    int result = 0;
    if (StringUtils.hasValue(value)) {
      // split treats each character of " from " as a separator, so the first token ends at the
      // first space or any of f, r, o or m; "1,234 from 5,000" gives "1,234".
      String clean = org.apache.commons.lang.StringUtils.split(value," from ")[0];
      // Commas are stripped so "1,234" parses as 1234.
      String digits = org.apache.commons.lang.StringUtils.replaceChars(clean, ",", "");
      try {
        // Text that is not a plain integer, such as "n/a" or a number beyond int range, leaves the
        // result at 0.
        result = Integer.parseInt(digits);
      } catch (NumberFormatException nfe) {
        // no action required
      }
    }
    return result;
  }

}
