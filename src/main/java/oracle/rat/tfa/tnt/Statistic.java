/*
 * Ties one named numeric value to its timestamp, host, source and originating record, so a figure
 * can be traced back to the log it came from. Fields are set only by the constructors, the longer
 * of which adds a display suffix that otherwise stays empty, and toString renders the value in a
 * fixed ten-character column followed by that suffix.
 */
package oracle.rat.tfa.tnt;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

import oracle.rat.tfa.tnt.records.OSWatcherRecord;

import org.apache.commons.lang.StringUtils;

/**
 * A mapping of a named value to its source. Useful for tracking back to the 
 * underlying log information.
 */
public class Statistic {

  private Date timestamp;
  private String host;
  private String name;
  private BigDecimal value;
  private Source source;
  private String suffix = StringUtils.EMPTY;
  private OSWatcherRecord rec;

  public Statistic(
      Date timestamp,
      String host,
      String name,
      BigDecimal value,
      Source source,
      OSWatcherRecord rec) {
    this.timestamp = timestamp;
    this.host = host;
    this.name = name;
    this.value = value;
    this.source = source;
    this.rec = rec;
  }

  public OSWatcherRecord getRecord() {
      return rec;
  }

  public Statistic(
      Date timestamp,
      String host,
      String name,
      BigDecimal value,
      Source source,
      OSWatcherRecord rec,
      String suffix) {
    this(timestamp, host, name, value, source, rec);
    this.suffix = suffix;
  }

  public String getSuffix() {
    return suffix;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public String getHost() {
    return host;
  }

  public String getName() {
    return name;
  }

  public Source getSource() {
    return source;
  }

  public BigDecimal getValue() {
    return value;
  }

  public String toString() {
    // value is numeric
    String ignoreZeros = "0";
    // The pattern shows exactly as many decimals as the value's scale: 12.5 (scale 1) builds
    // "######0.0 ", formats as "12.5 " and is padded to "     12.5 "; a scale of zero or less
    // builds "########0 ".
    if (value.scale() > 0) {
      // "0." is same length as default
      ignoreZeros = StringUtils.rightPad("0.",value.scale() + 2, "0");
    }
    String numericFormat = StringUtils.leftPad(ignoreZeros, 9,"#") + " ";
    String valueAsString = new DecimalFormat(numericFormat).format(value.doubleValue());
    return StringUtils.leftPad(valueAsString,10)+suffix;
  }
}
