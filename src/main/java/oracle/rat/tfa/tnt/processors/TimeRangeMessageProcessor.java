/*
 * Base for processors that count requests inside a date range and print a counter report. process
 * counts every record that has a non-empty timestamp and widens the overall report dates. When the
 * timestamp also matches the requested range, it widens the matching-date bounds and passes the
 * record to the subclass's processValidRecord. generateMessages then renders the inherited
 * genericCounter as rows of count, percent of the total and name, followed by a total line.
 */
package oracle.rat.tfa.tnt.processors;

import java.util.ArrayList;
import java.util.Arrays;

import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.Summary;
import oracle.rat.tfa.tnt.records.Record;
import oracle.rat.tfa.tnt.util.FormatUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Subclass of BaseMessageProcessor that contains functionality common to processors that consider a date
 * start and/or stop range. The processors support the x.getCounterXXXX() methods.
 * 
 */

public abstract class TimeRangeMessageProcessor extends BaseMessageProcessor implements CustomCounter
{
	/**
	 * Column widths line up with the 14-character counts and 7-character percentages printed by
	 * generateMessages.
	 */
	public final static String COUNTER_HEADING_TEXT = "      Requests percent  ";
	public final static String COUNTER_HEADING_DASH = "   ----------- -------  --------------------";

	protected String reportDescription;
	protected String columnDescription;

	public boolean printTypeMatches()
	{
		return false;
	}

	public String getMessageLabel()
	{
		return "Request";
	}

	public void process(Record genericRecord, Source source)
	{
		// Records that are null or have an empty timestamp are skipped entirely and are not
		// counted in totalMessageCount.
		if (genericRecord != null && StringUtils.hasValue(genericRecord.getTimestamp()))
		{
			totalMessageCount++;
			parseTimestamp(genericRecord.getTimestamp());
			this.reportStartDate = calcStartDate(this.reportStartDate);
			this.reportEndDate = calcEndDate(this.reportEndDate);
			if (checkIfTimestampMatches(genericRecord.getTimestamp()))
			{
				dateMessageCount++;
				this.matchingDateStartDate = calcStartDate(this.matchingDateStartDate);
				this.matchingDateEndDate = calcEndDate(this.matchingDateEndDate);
				processValidRecord(genericRecord, source);
			}
		}
	}

	public abstract void processValidRecord(Record genericRecord, Source source);

	public String getCounterReportDescription()
	{
		return reportDescription;
	}

	public String getCounterColumnDescription()
	{
		return columnDescription;
	}

	public void generateMessages(ArrayList messageList)
	{
		// Generate a typical counter report
		messageList.add(new PlainText(""));
		messageList.add(new PlainText(reportDescription));
		messageList.add(new PlainText(COUNTER_HEADING_TEXT + columnDescription));
		messageList.add(new PlainText(COUNTER_HEADING_DASH));
		Summary[] requestArray = Summary.convertMapToArray(genericCounter, true);
		// Row order comes from Summary's natural ordering.
		Arrays.sort(requestArray);
		int totalRequests = genericCounter.getTotal();
		for (int i = 0; i < requestArray.length; i++)
		{
			String results = FormatUtils.getIndentedCommaInt(requestArray[i].getTotalCount(), 14) + " "
					+ FormatUtils.getIndentedPercent(requestArray[i].getTotalCount(), totalRequests, 7);
			messageList.add(new PlainText(results + "  " + requestArray[i].getName()));
		}
		messageList.add(new PlainText("   ----------- -------"));
		// The total line prints a fixed 100.0% rather than summing the row percentages.
		String total = FormatUtils.getIndentedCommaInt(totalRequests, 14) + "  100.0%";
		messageList.add(new PlainText(total));
		messageList.add(new PlainText(""));
	}
}
