package oracle.rat.tfa.tnt;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Tracks lowest, highest, average, first and latest values for a set
 * of statistical values.
 */
public class StatisticalSummary implements Comparable {

  private static BigDecimal valueZero = new BigDecimal("0");

  private String name;
  private Statistic lowest;
  private Statistic highest;
  private Statistic earliest;
  private Statistic latest;
  private Statistic secondLatest;
  private Statistic thirdLatest;
  /**
   * -1 until the first value arrives; then it holds the largest scale seen, and all values and the
   * average are printed with it.
   */
  private int scale = -1;
  private BigDecimal total = new BigDecimal(0);
  private int count = 0;
  private int nonZeroCount = 0;
  private String suffix;
  
  
  /**
   * <p>
   * Add statistic to set of values.
   * </p>
   * <p>
   * Note that the supplied value must not be null. Nulls are not tolerated.
   * </p>
   */
  public void addStatistic(Statistic entry) {
    // A null entry fails at the first call below; at least one entry must be added before
    // getFormattedValues is used.
    count++;
    lowest = deriveLowestStatistic(entry);
    highest = deriveHighestStatistic(entry);
    earliest = deriveEarliestStatistic(entry);
    deriveLatestStatistic(entry);
    // The suffix of the most recently added entry wins.
    suffix = entry.getSuffix();
    BigDecimal value = entry.getValue();
    if (value.compareTo(valueZero) != 0) {
      nonZeroCount++;
    }
    if (value.scale() > scale) {
      scale = value.scale();
    }
    total = total.add(value);
  }
  
  /**
   * Returns true if no non-zero values appear in the set of statistic values
   * or the trend percent is zero.
   */
  public boolean isZero() {
    // A trend that cannot be computed yields Integer.MIN_VALUE, which is not zero, so such a
    // summary is not reported as zero.
    if (nonZeroCount == 0) {
      return true;
    } else if (getSortableTrendPercent() == 0) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Compares the supplied object to self. Two "slabinfo" summaries are ordered by
   * descending trend percent; all others by name.
   */
  public int compareTo(Object o) {
    StatisticalSummary that = (StatisticalSummary)o;
    // Only two slabinfo summaries are compared by trend; a slabinfo and a non-slabinfo summary are
    // compared by name.
    if (this.name.startsWith("slabinfo")
        && that.getName().startsWith("slabinfo")) {
      // Arguments are reversed to give descending order, so summaries without a computable trend
      // sort last.
      return Integer.compare(that.getSortableTrendPercent(), this.getSortableTrendPercent());
    } else {
      return this.name.compareTo(that.getName());
    }
  }
  
  public String getSuffix() {
    return suffix==null?"":suffix;
  }

  public int getSortableTrendPercent() {
    // Returned when earliest is zero or negative.
    int result = Integer.MIN_VALUE;
    try {
      result = getTrendPercent();
    } catch (ArithmeticException ae) {
      // no action required
    }
    return result;
  }

  /**
   * Helper function derives the base 100 trend percent difference between latest and earliest
   * values.
   */
  public int getTrendPercent() {
    if (latest != null
        && earliest != null) {
      // compareTo(...) < 1 means earliest <= 0, which would give a zero divisor or a meaningless
      // sign.
      if (earliest.getValue().compareTo(valueZero) < 1) {
        throw new ArithmeticException("earliest value is zero or less than zero");
      } else {
        // E.g. earliest 50, latest 65: 15/50 = 0.3000, times 100 gives 30; intValue truncates the
        // remaining fraction.
        return (
            latest.getValue()
              .subtract(earliest.getValue())
              .divide(earliest.getValue(), 4, BigDecimal.ROUND_HALF_EVEN)
              .multiply(new BigDecimal(100))
          )
          .intValue();
      }
    } else {
      // Zero when nothing has been added.
      return 0;
    }
  }

  /**
   * Tracks the lowest of a set of values for a statistic.
   *
   * @return The lower of the current lowest and the supplied statistic.
   */
  private Statistic deriveLowestStatistic(Statistic statistic) {
    if (lowest == null 
      || statistic.getValue().compareTo(lowest.getValue()) < 0) {
      return statistic;
    } else {
      return lowest;
    }
  }

  /**
   * Tracks the highest of a set of values for a statistic.
   *
   * @return The higher of the current highest and the supplied statistic.
   */
  private Statistic deriveHighestStatistic(Statistic statistic) {
    if (highest == null
      || statistic.getValue().compareTo(highest.getValue()) > 0) {
      return statistic;
    } else {
      return highest;
    }
  }

  /**
   * Determines the earliest time stamp and retains the associated statistic object.
   */
  private Statistic deriveEarliestStatistic(Statistic statistic) {
    // On a timestamp tie the first entry added stays earliest.
    if (earliest == null
        || statistic.getTimestamp().compareTo(earliest.getTimestamp()) < 0) {
      return statistic;
    } else {
      return earliest;
    }
  }

  /**
   * Derives the latest statistic from the existing set of values managed by operator.
   * It is acceptable, if unlikely, for both secondLatest and thirdLatest to be null.
   */
  private void deriveLatestStatistic(Statistic statistic) {
    // Only an entry strictly newer than latest shifts latest, secondLatest and thirdLatest down;
    // an older or equal one fills the first empty slot below latest, or is dropped once all three
    // are set.
    if (latest == null) {
      latest = statistic;
    } else if (secondLatest == null) {
      if (isTimestampMoreRecentThanLatest(statistic)) {
        secondLatest = latest;
        latest = statistic;
      } else {
        secondLatest = statistic;
      }
    } else if (isTimestampMoreRecentThanLatest(statistic)) {
      thirdLatest = secondLatest;
      secondLatest = latest;
      latest = statistic;
    } else if (thirdLatest == null) {
      thirdLatest = statistic;
    }
    // note, it is possible that latest and secondLatest have identical timestamp values
  }

  /**
   * Helper function determines whether the supplied statistic timestamp is
   * more recent than the carried latest statistic.
   */
  private boolean isTimestampMoreRecentThanLatest(Statistic statistic) {
    return statistic.getTimestamp().compareTo(latest.getTimestamp()) > 0;
  }

  public LabelledText getLabelledHeading() {  
    // The wider heading matches the date and time columns produced by getFormattedDate.
    if (earliest != null
        && latest != null
        && MiscUtils.isThereDayBetweenDates(
                earliest.getTimestamp(),
                latest.getTimestamp())) {
      return new LabelledText(
          "statistic",
          "t     first   highest         (time)   lowest         (time)  average  non zero  3rd last  2nd last      last  trend");
    } else {
      return new LabelledText(
          "statistic",
          "t     first   highest   (time)   lowest   (time)  average  non zero  3rd last  2nd last      last  trend");
    }
  }
  
  public LabelledText getLabelledText() {
    return new LabelledText(name, getFormattedValues());
  }
  
  public int getNonZeroCount() {
    return nonZeroCount;
  }
  
  /**
   * Formats the values in the column layout of the heading<br>
   * t     first   highest   (time)   lowest   (time)  average  non zero  3rd last  2nd last      last  trend 
   * <br>
   * Where one of the recent statistics is null, 10 blank characters
   * are used.
   */
  private String getFormattedValues() {
    StringBuffer result = new StringBuffer();
    
    // A two-character suffix column leads the row.
    result.append(StringUtils.rightPad(getSuffix(), 2, " "));

    result.append(getFormattedValue(earliest.getValue()));

    result.append(getFormattedValue(highest.getValue()));
    
    result.append(getFormattedDate(highest.getTimestamp()));

    result.append(getFormattedValue(lowest.getValue()));

    result.append(getFormattedDate(lowest.getTimestamp()));

    result.append(getFormattedValue(getAverage()));

    result.append(getFormattedValue(nonZeroCount));    

    if (thirdLatest != null) {
      result.append(getFormattedValue(thirdLatest.getValue()));    
    } else {
      // Ten blanks match the 10-character width of a formatted value.
      result.append("          ");
    }
    
    if (secondLatest != null) {
      result.append(getFormattedValue(secondLatest.getValue()));    
    } else {
      result.append("          ");
    }

    result.append(getFormattedValue(latest.getValue()));

    result.append(getFormattedTrendPercent());
    
    return result.toString();
  }
  
  /**
   * Helper formats the trend percent.
   * 
   * @return A six character-width percentage value.
   */
  private String getFormattedTrendPercent() {
    int trendPercent = 0;
    try {
      trendPercent = getTrendPercent();
    } catch (ArithmeticException ae) {
      // Same six-character width as a formatted percentage.
      return "   n/a";
    }
    String unitless = new DecimalFormat("#####").format(trendPercent);
    // E.g. 30 becomes "   30%".
    return StringUtils.leftPad(unitless+"%", 6);
  }

  private String getFormattedValue(int value) {
    // Grouped and left-padded to 9 plus a space, e.g. 12345 becomes "   12,345 ".
    NumberFormat countFormatter = new DecimalFormat("#,###,###");
    String result = countFormatter.format(value);
    return StringUtils.leftPad(result, 9) + " ";
    
  }

  /**
   * Overall a ten-digit (9+1 space) numeric value.
   */
  private String getFormattedValue(BigDecimal value) {
    // value is numeric
    String ignoreZeros = "0";
    // Uses the summary-wide scale, not this value's, so every column lines up with the same number
    // of decimals.
    if (scale > 0) {
      // "0." is same length as default
      ignoreZeros = StringUtils.rightPad("0.",scale + 2, "0");
    }
    String numericFormat = StringUtils.leftPad(ignoreZeros, 9,"#") + " ";
    String valueAsString = new DecimalFormat(numericFormat).format(value.doubleValue());
    return StringUtils.leftPad(valueAsString,10);
  }

  private String getFormattedDate(Date timestamp) {
    // output date as:
    final String DATE_WITH_TIME_FORMAT_STRING = "@ddMMM hh:mma";
    final String TIME_ONLY_FORMAT_STRING = "@hh:mma";

    String dateFormatString = TIME_ONLY_FORMAT_STRING;
    // The day is shown only when MiscUtils.isThereDayBetweenDates reports true for earliest and
    // latest; otherwise only the time is shown.
    if (earliest != null
        && latest != null
        && MiscUtils.isThereDayBetweenDates(
                earliest.getTimestamp(),
                latest.getTimestamp())) {
      dateFormatString = DATE_WITH_TIME_FORMAT_STRING;
    } 
    return new SimpleDateFormat(dateFormatString).format(timestamp);
  }

  public StatisticalSummary(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Statistic getLowest() {
    return lowest;
  }

  public Statistic getHighest() {
    return highest;
  }

  public Statistic getEarliest() {
    return earliest;
  }

  public Statistic getLatest() {
    return latest;
  }

  public Statistic getThirdLatest() {
    return thirdLatest;
  }

  public Statistic getSecondLatest() {
    return secondLatest;
  }

  public BigDecimal getAverage() {
    BigDecimal result = total;
    // With no values, total (zero) is returned, avoiding a division by zero and a -1 scale.
    if (count != 0) {
      // E.g. 1.5, 2.25 and 3 give scale 2 and total 6.75, so the average is 2.25.
      result = total.divide(new BigDecimal(count),scale,BigDecimal.ROUND_HALF_EVEN);
    }
    return result;
  }

  public int getScale() {
    return scale;
  }

}
