/*
 * Writes the counts held in the generic counter as statistics records, one per counted name, so
 * subclasses only have to fill the counter while records are processed. record initialises the
 * recorder with the configuration and turns the counter into sorted Summary objects. For each one
 * it builds a StatsRecord from properties grouped under the metric name, plus the counted name and
 * its count. It ends by calling finish on the recorder with the output list. A
 * DefaultStatsRecorder is used unless setRecorder replaces it before record runs.
 */
package oracle.rat.tfa.tnt.processors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import oracle.rat.tfa.tnt.Summary;
import oracle.rat.tfa.tnt.recorders.DefaultStatsRecorder;
import oracle.rat.tfa.tnt.recorders.Recordable;
import oracle.rat.tfa.tnt.recorders.Recorder;
import oracle.rat.tfa.tnt.records.StatsRecord;
import oracle.rat.tfa.tnt.util.MiscUtils;

/**
 * Support message processors that use a basic unique string counter
 * (i.e. generic counter) where each process instance is allowed to customize
 * the report and column headings.
 * 
 *
 */
public abstract class CustomCounterRecordableProcessor extends
    TimeRangeMessageProcessor implements Recordable
{
    /**
     * MessageFormat-style text with two placeholders, passed to MiscUtils.getGroupProperty with
     * each property lookup below.
     */
    public static final String ERROR_MISSING_PROP = "Error: Unable to " +
        "determine {0} for statistics recording, you must specify " +
        "a value for the \"{1}\" property in the configuration file.";

    Recorder recorder;
    
    public CustomCounterRecordableProcessor()
    {
        this.recorder = new DefaultStatsRecorder();
    }


    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.recorders.Recordable#record
     */
    public void record(ArrayList parent, Date startDate, 
                       Date endDate, String metric, Properties config)
    {
        recorder.init(config);
        // Each counter entry becomes a Summary that carries the name and its total count; with an
        // empty counter the loop is skipped, but init and finish still run.
        Summary[] sortedUsers = Summary.convertMapToArray(genericCounter,
                                                          true);
        Arrays.sort(sortedUsers);

        // Record each counted name.
        for(int userNum = 0; userNum < sortedUsers.length; userNum++)
        {
            String serviceString = MiscUtils.getGroupProperty(config, 
                metric, "service", ERROR_MISSING_PROP);

            // The hierarchy levels service, component, subcomponent and
            // metricname come from the configuration; the counted name
            // is the last level.
            
            String compString = MiscUtils.getGroupProperty(config, 
                metric, "component", ERROR_MISSING_PROP);
            String subcompString =  MiscUtils.getGroupProperty(config, 
                metric, "subcomponent", ERROR_MISSING_PROP);
            String metricNameString = MiscUtils.getGroupProperty(config, 
                metric, "metricname", ERROR_MISSING_PROP);
            
            String login = sortedUsers[userNum].getName();
            // The record date is the end of the reporting period converted to java.sql.Date; for
            // example, a name counted 5 times yields one record with that name and a count of 5.
            StatsRecord currentRecord = new StatsRecord(serviceString,
                compString,
                subcompString,
                metricNameString,
                MiscUtils.getGroupProperty(config, 
                    metric, "host", ERROR_MISSING_PROP),
                login, null, new java.sql.Date(endDate.getTime()),
                sortedUsers[userNum].getTotalCount());

            recorder.record(currentRecord);
        }
        // Called once, after every record has been passed on, with the parent list as its output.
        recorder.finish(parent);
    }

    public void setRecorder(Recorder recorder)
    {
        this.recorder = recorder;
    }

    public Recorder getRecorder()
    {
        return this.recorder;
    }


}
