/*
 * Implementations add their report's messages to the given list; both descriptions are plain
 * strings.
 */
package oracle.rat.tfa.tnt.processors;

import java.util.ArrayList;

/**
 * A processor that renders its own counter report.
 */
public interface CustomCounter
{
    /**
     * Add the report's messages to the list.
     */
    public void generateMessages(ArrayList messageList);

    public String getCounterReportDescription();

    public String getCounterColumnDescription();
}
