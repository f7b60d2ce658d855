package oracle.rat.tfa.tnt.processors;

import java.util.Date;

import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.records.OSWatcherRecord;
import oracle.rat.tfa.tnt.records.Record;

/**
 * Subclass of BaseMessageProcessor for OSWatcher records. A record is passed on to processValidRecord only
 * when its timestamp matches the requested range and could be parsed as a date.
 * 
 */
public abstract class TimedRecordProcessor extends BaseMessageProcessor
{
	public void process(Record genericRecord, Source source)
	{
		// Every record passed here must be an OSWatcherRecord. Unlike TimeRangeMessageProcessor,
		// there is no check for a missing timestamp before counting.
		OSWatcherRecord record = (OSWatcherRecord) genericRecord;
		String hostName = record.getHost();
		totalMessageCount++;
		parseTimestamp(record.getTimestamp());
		this.reportStartDate = calcStartDate(this.reportStartDate);
		this.reportEndDate = calcEndDate(this.reportEndDate);
		if (checkIfTimestampMatches(record.getTimestamp()))
		{
			// A record can be counted as matching the date range yet not be processed when its
			// timestamp could not be parsed.
			dateMessageCount++;
			this.matchingDateStartDate = calcStartDate(this.matchingDateStartDate);
			this.matchingDateEndDate = calcEndDate(this.matchingDateEndDate);

			// Only process records whose timestamp was parsed successfully.
			if (timestampParseSuccess)
			{
				processValidRecord(timestampAsDate, hostName, genericRecord, source);
			}
		}
	}

	/**
	 * Implementation method that processes the record if the date is determined to be valid.
	 */
	public abstract void processValidRecord(Date theDate, String hostName, Record genericRecord, Source source);
}
