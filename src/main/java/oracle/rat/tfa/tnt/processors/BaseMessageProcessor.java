package oracle.rat.tfa.tnt.processors;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.AnalyzedMessages;
import oracle.rat.tfa.tnt.HashCounter;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.parsers.EmailLogParser;
import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.cli.CommandLine;

/**
 * A support class with some useful default implementations for common
 * tasks.
 * 
 *
 */
public abstract class BaseMessageProcessor implements MessageProcessor,
    AnalyzedMessages
{
    public static final int DEFAULT_MAX_MESSAGE_LINES = 10;
    public static final String DEFAULT_COUNTER_HEADER = "Default counter header";
    public static final String DEFAULT_COUNTER_COLUMN = "Default counter column";
    
    protected Date timestampAsDate; // current message timestamp
    protected Date dateRangeStart; // the start date for processing period
    protected Date dateRangeEnd;   // the end date for processing period
    protected Date reportStartDate; // start date for the reporting period
    protected Date matchingDateStartDate; // start date for reported messages
    protected Date reportEndDate;     // end date for the reporting period
    protected Date matchingDateEndDate; // end date for reported messages
    protected Date matchingTypeStartDate; // start date of matching type
    protected Date matchingTypeEndDate;   // end date for matching type
    
    /**
     * With no pattern, regex mode accepts every line.
     */
    protected Pattern timestampPattern; // null means none

    /**
     * Matches "ERROR" anywhere in the text, in any case. setTypeMatch(null) removes the pattern.
     */
    protected Pattern typePattern = Pattern.compile("ERROR",
                                                    Pattern.CASE_INSENSITIVE);
    protected int maximumMessageLines = DEFAULT_MAX_MESSAGE_LINES;
    protected int minutesAgo = 0;

    protected int totalMessageCount = 0;
    protected int dateMessageCount = 0;
    protected int unparseableDateCount = 0;
    protected boolean timestampParseSuccess = false;
    protected boolean dateRangeCompare = false;
    /**
     * Three filter modes: regex (the default), date range, and minutes ago. Each setter below
     * switches the mode, so the last one called wins.
     */
    protected boolean timestampRegexCompare = true;
    protected Date agoBaseDate = null;
    protected String defaultHost = null;
    protected HashMap
        errorMessages = new HashMap<>(); // message body to
                                         // unique ID
    protected HashMap
        messageTypes = new HashMap<>(); // source, type
    protected int dateErrorCount = 0; // incorrect date format
    protected int dateIgnoreErrorCount = 0; // errors not processed (date
                                            // range)
    protected int unparseableURLCount = 0; // URLs unable to parse using default
                                            // date format
    private boolean extendedOptionEnabled = false;
    
    // The counter used for abstraction
    protected HashCounter genericCounter = new HashCounter();
    /**
     * setDateFormat replaces both fields together, keeping the format object in step with its
     * string.
     */
    protected String dateFormatString = EmailLogParser.DEFAULT_DATE_FORMAT;
    protected SimpleDateFormat dateFormat =
        new SimpleDateFormat(dateFormatString);

    /**
     * Empty arrays rather than null, so loops over the rules need no null check.
     */
    protected Pattern[] ignoreRules = new Pattern[0];
    protected Pattern[] replaceRules = new Pattern[0];
    protected String[] replaceText = new String[0];
    
    // Parameters used for optional arguments
    protected String parameter;  
    protected String optionalParameter;
    private CommandLine commandLine;

    /**
     * Get the counter collection used in supporting this instance.
     * @return counter
     */
    public HashCounter getCounters()
    {
        return genericCounter;
    }

    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.AnalyzedMessages#getUnparseableURLCount()
     */
    public int getUnparseableURLCount()
    {
        return this.unparseableURLCount;
    }

    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.AnalyzedMessages#getTimestampErrorCount()
     */
    public int getTimestampErrorCount()
    {
        return this.dateErrorCount;
    }

    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.AnalyzedMessages#getTimestampIgnoreErrorCount()
     */
    public int getTimestampIgnoreErrorCount()
    {
        return this.dateIgnoreErrorCount;
    }

    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.AnalyzedMessages#getTimestampUniqueErrorCount()
     */
    public int getTimestampUniqueErrorCount()
    {
        // Counts distinct message bodies, not occurrences.
        return this.errorMessages.size();
    }

    public void setParameter(String parameter)
    {
        this.parameter = parameter;
    }
    
    public String getParameter()
    {
        return this.parameter;
    }
    
    public void setOptionalParameter(String optionalParameter)
    {
        this.optionalParameter = optionalParameter;
    }
    
    public String getOptionalParameter()
    {
        return this.optionalParameter;
    }
    
    /**
     * Get the HashMap of errors grouped by ID.
     */
    public HashMap getErrors()
    {
        return errorMessages;
    }
    
    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.processors.MessageProcessor#init()
     */
    public Renderable[] init()
    {
        // Default behavior is that there is no initialization.
        return new Renderable[0];
    }

    /**
     * Get the HashMap of call activities grouped by type.
     * @return HashMap of call types
     */
    public HashMap getTypes()
    {
        return this.messageTypes;
    }
 
    /**
     * Helper utility for processors that need to parse a date out
     * of a string.
     * 
     * @param timestampAsString the timestamp to parse
     */
    protected void parseTimestamp(String timestampAsString)
    {
        // On failure timestampAsDate keeps its previous value. Callers must test
        // timestampParseSuccess before using it.
        try
        {
            this.timestampAsDate = dateFormat.parse(timestampAsString);
            timestampParseSuccess = true;
        }
        catch (ParseException e)
        {
            Logger.getLogger("oracle.rat.tfa.tnt.processors.BaseMessageProcessor").
                warning("Unable to parse timestamp using pattern: " +
                                 dateFormat.toPattern() + " Exception: " + e.getMessage());
            timestampParseSuccess = false;
        }
    }
    
    /**
     * Helper utility subclasses can use to determine if the current
     * timestamp matches a user specified criterion.
     * 
     * @param messageLine the message to check
     * 
     * @return true (process message), otherwise false
     */
    protected boolean checkIfTimestampMatches(String messageLine)
    {
        // Modes are checked in priority order: regex, then date range, then minutes ago.
        Matcher matcher = null;

        // First, check if the compare is based on regex
        if (this.timestampRegexCompare)
        {
            if (this.timestampPattern != null)
            {
                matcher = this.timestampPattern.matcher(messageLine);
            }
            // find() accepts a match anywhere in the line, not just at its start.
            if (this.timestampPattern != null && !matcher.find())
            {
                return false;
            }
        }
        // If not regex check if based on dateRange
        else if (this.dateRangeCompare)
        {
            // Check those messages with a parsable timestamp
            if (timestampParseSuccess)
            {
                // Both bounds are inclusive: a timestamp equal to either bound passes. Both bounds
                // must be set, since Date.before or after with null throws.
                if (this.timestampAsDate.before(dateRangeStart) ||
                    this.timestampAsDate.after(dateRangeEnd))
                {
                    return false;
                }
            }
            else
            {
                // Lines with unparseable timestamps are counted but still return true, so they are
                // processed.
                unparseableDateCount++; // currently ignoring these.
            }
        }
        else // there's no range compare so this must be based on ago time
        {
            if (timestampParseSuccess)
            {
                // Check to see if the message is inside the --ago time specified
                if (!MiscUtils.isDateInRange(this.agoBaseDate, this.timestampAsDate,
                                        this.minutesAgo))
                {
                    return false;
                }
            }
            else
            {
                // Same as in range mode: counted, then still processed.
                unparseableDateCount++;
            }
        }
        
        return true;
    }
    
    /**
     * Calculate the minimum date in the range specified by the
     * bounds parameter and the existing parsed timestamp.
     * 
     * @param minimumDate start of date range
     * 
     * @return earliest of timestamp and min
     */
    protected Date calcStartDate(Date minimumDate)
    {
        // Keeps a running minimum. A null minimumDate takes the first parsed timestamp. With min
        // 10:00 and timestamp 09:30 the result is 09:30.
        if (this.timestampParseSuccess)
        {    
            if (minimumDate == null)
            {
                return timestampAsDate;
            }
            else if (timestampAsDate.before(minimumDate))
            {
                return timestampAsDate;
            }
            else
            {
                return minimumDate;
            }
        }

        // After a failed parse the bound is returned unchanged, so a stale timestampAsDate never
        // moves it.
        return minimumDate;
    }

    /**
     * Calculate the maximum date in the range specified by the
     * bounds parameter and the previously parsed timestamp.
     * 
     * @param maximumDate end of date range
     * 
     * @return latest of timestamp and max
     */
    protected Date calcEndDate(Date maximumDate)
    {
        // Running maximum, mirroring calcStartDate. With max 10:00 and timestamp 10:15 the result
        // is 10:15.
        if (this.timestampParseSuccess)
        {
            if (maximumDate == null)
            {
                return timestampAsDate;
            }
            else if (timestampAsDate.after(maximumDate))
            {
                return timestampAsDate;
            }
            else
            {
                return maximumDate;
            }
        }
        
        return maximumDate;
    }

    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.processors.MessageProcessor#setDefaultHost(java.lang.String)
     */
    public void setDefaultHost(String defaultHost)
    {
        this.defaultHost = defaultHost;
    }

    /**
     * Get the pattern used for type matches
     * @return the typePattern
     */
    public String getTypeMatch()
    {
        if(this.typePattern == null)
        {
            return null;
        }
        return typePattern.pattern();
    }


    /**
     * @param typePattern the typePattern to set
     */
    public void setTypeMatch(String typePattern)
    {
        // An invalid expression throws PatternSyntaxException. Null disables type matching.
        if(typePattern != null)
        {
            this.typePattern = Pattern.compile(typePattern,
                Pattern.CASE_INSENSITIVE);
        }
        else
        {
            this.typePattern = null;
        }
    }

    /**
     * Set the rules used to ignore messages
     * @param patterns non-null array of ignore rules
     */
    public void setIgnoreRules(Pattern[] patterns)
    {
        this.ignoreRules = patterns;
    }
    
    /**
     * Set the pre-tokenized replace rules
     * @param beforeArray the regular expressions to match
     */
    public void setReplaceRules(Pattern[] beforeArray)
    {
        this.replaceRules = beforeArray;
    }
    
    /**
     * Set the pre-tokenized replace text
     * @param afterArray replacement text for expressions
     */
    public void setReplaceText(String[] afterArray)
    {
        this.replaceText = afterArray;
    }
    
    public void setMaximumMessageLines(int maximumMessageLines)
    {
        this.maximumMessageLines = maximumMessageLines;
    }

    public int getMaximumMessageLines()
    {
        return this.maximumMessageLines;
    }

    public void setDateFormat(String dateFormat)
    {
        this.dateFormatString = dateFormat;
        this.dateFormat = new SimpleDateFormat(dateFormatString);
    }

    public String getDateFormat()
    {
        return this.dateFormatString;
    }

    public String getTimestampMatch()
    {
        return this.timestampPattern == null ? null : this.timestampPattern.pattern();
    }

    public void setTimestampMatch(Pattern timestampPattern)
    {
        this.timestampPattern = timestampPattern;
    }

    public int getTimestampMessageCount()
    {
        return dateMessageCount;
    }

    public int getUnparseableDateCount()
    {
        return unparseableDateCount;
    }

    public int getTotalMessageCount()
    {
        return totalMessageCount;
    }

    public boolean compareTimestampUsingRegex()
    {
        return this.timestampRegexCompare;
    }

    public Date getAgoBaseDate()
    {
        return agoBaseDate;
    }

    public void setAgoBaseDate(Date agoBaseDate)
    {
        // Switches to minutes-ago mode, turning off both regex and range comparison.
        this.agoBaseDate = agoBaseDate;
        this.timestampRegexCompare = false;
        this.dateRangeCompare = false;
    }

    public void setMinutesAgo(int minutesAgo)
    {
        this.minutesAgo = minutesAgo;
        this.timestampRegexCompare = false;
        this.dateRangeCompare = false;
    }
    
    public int getMinutesAgo()
    {
        return minutesAgo;
    }

    public void setDateRangeStart(Date dateRangeStart)
    {
        // Setting either bound switches to range mode, so set both.
        this.dateRangeStart = dateRangeStart;
        this.timestampRegexCompare = false;
        this.dateRangeCompare = true;
    }
    
    public void setDateRangeEnd(Date dateRangeEnd)
    {
        this.dateRangeEnd = dateRangeEnd;
        this.timestampRegexCompare = false;
        this.dateRangeCompare = true;
    }

    public Date getDateRangeStart()
    {
        return this.dateRangeStart;
    }

    public Date getDateRangeEnd()
    {
        return this.dateRangeEnd;
    }

    public Date getReportStartDate()
    {
        return this.reportStartDate;
    }

    public Date getReportEndDate()
    {
        return this.reportEndDate;
    }

    public Date getMatchingDateStartDate()
    {
        return this.matchingDateStartDate;
    }

    public Date getMatchingDateEndDate()
    {
        return this.matchingDateEndDate;
    }

    public Date getMatchingTypeEndDate()
    {
        return this.matchingTypeEndDate;
    }

    public Date getMatchingTypeStartDate()
    {
        return this.matchingTypeStartDate;
    }

    /**
     * Default implementation of a counter report description.
     */
    public String getCounterReportDescription()
    {
        return DEFAULT_COUNTER_HEADER;
    }

    /**
     * Default implementation of a counter column description.
     */
    public String getCounterColumnDescription()
    {
        return DEFAULT_COUNTER_COLUMN;
    }

    /**
     * Get the value of the extended option.
     * @return false indicates the option is disabled, otherwise true.
     */
    public boolean isExtendedOptionEnabled()
    {
        return extendedOptionEnabled;
    }

    /**
     * Set the extended option.
     * @param optionVal the value to assign the extended option.
     */
    public void setExtendedOption(boolean optionVal)
    {
        this.extendedOptionEnabled = optionVal;
        return;
    }

    /**
     * Set the command line.
     * @param cmdLine non-null reference to command line
     */
    public void setCommandLine(CommandLine cmdLine)
    {
        this.commandLine = cmdLine;
    }

    /**
     * Get the command line. Can be null if not set.
     * @return the command line or null
     */
    public CommandLine getCommandLine()
    {
        return this.commandLine;
    }
}
