/*
 * Counts sign-on events per client name, so that the inherited statistics recording can report how
 * many sign-ons each client made. Each valid activity record whose event is SIGNON, in any letter
 * case, and whose client attributes carry a Name with a value adds one to the generic counter
 * under that name.
 */
package oracle.rat.tfa.tnt.processors;

import java.util.HashMap;

import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.records.ActivityRecord;
import oracle.rat.tfa.tnt.records.Record;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.cli.CommandLine;

/**
 * Counts calendar sign-ons by the client name found in the client
 * attributes of activity records.
 *
 */
public class CalendarActivityClientProcessor extends 
        CustomCounterRecordableProcessor
{
    public static final String REPORT_DESC = "Activity log client analysis";
    public static final String COLUMN_DESC = "signon client";
    
    private CommandLine commandLine;
    
    /**
     * A default parameter-less construction.
     */
    public CalendarActivityClientProcessor()
    {
        // Sets the headings this instance uses for its counter report and column.
        super();
        this.reportDescription = REPORT_DESC;
        this.columnDescription = COLUMN_DESC;
    }


    public void processValidRecord(Record logRecord, Source source)
    {
        
        // A null record is skipped before the cast, so nothing is counted for it.
        if(logRecord != null)
        {
            ActivityRecord entry = 
                (ActivityRecord) logRecord;
            
            // only concerned about sign ons
            if(entry.getEvent() != null 
               && "SIGNON".equalsIgnoreCase(entry.getEvent()))
            {
                //  see if there is a client child
                HashMap clientChild = entry.getClientAttributes();

                // Records without client attributes, or whose Name has no value by
                // StringUtils.hasValue, are not counted; for example, two SIGNON records from a
                // client named Web leave Web with a count of 2.
                if(clientChild != null)
                {
                    String clientName = (String) clientChild.get("Name");
                    if(StringUtils.hasValue(clientName))
                    {
                        this.genericCounter.increment(clientName);
                    }
                }
                
            }
        }
        return; // DONE, no more processing
    }

    public String getMessageLabel()
    {
        return "Activity";
    }

    /** {@inheritDoc}. */
    public void setCommandLine(CommandLine commandLine)
    {
        // Keeps its own command line reference; the base class stores a separate one that this
        // setter does not update.
        this.commandLine = commandLine;
    }

    /** {@inheritDoc}. */
    public CommandLine getCommandLine()
    {
        return this.commandLine;
    }
}
