package oracle.rat.tfa.tnt.processors;

import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.records.Record;

import org.apache.commons.cli.CommandLine;

/**
 * A MessageProcessor is responsible for taking each input
 * message and allowing it to be processed.  This processor
 * may choose to process the entire message or simply index
 * all the input.  The MessageProcessor doesn't have to
 * process the message on a line by line basis and is free
 * to accumulate data until a message is complete.
 * 
 *
 */
public interface MessageProcessor
{

    /**
     * Process a complete message from a computer system.  The
     * message can be accumulated or processed immediately.
     * 
     * @param entireMessage the message to process, non-null
     * @param source descriptor for the source of the input message
     */
    public void process(Record entireMessage, Source source);

    /**
     *  Set the hostname processor should use for any messages
     *  it finds which do not have a hostname associated with
     *  them.
     *  
     *  @param hostname default hostname for any messages
     *    for which one can be determined, non-null
     */
    public void setDefaultHost(String hostname);
    
    /**
     * Allow the configuration to specify a date format used by
     * this processor (for messages/monitors/etc.)
     *
     * @param newFormat in format supported by date formatters, null
     *  uses default format value
     */
    public void setDateFormat(String newFormat);

    /**
     * Allow the configuration to specify a date format used by
     * this processor (for messages/monitors/etc.)
     */
    public String getDateFormat();
    
    /**
     * Set the command line arguments for this MessageProcessor
     */
    public void setCommandLine(CommandLine commandLine);

    /**
     * Get the command line arguments for this MessageProcessor
     */
    public CommandLine getCommandLine();
    
    /**
     * Generate any data that is required only once before processing.
     * For example, the total number of users in a system to report
     * a percent of total.
     *
     *  @return generated data
     */
    public Renderable[] init();
}
