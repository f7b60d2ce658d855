/*
 * Turns the text lines of OSWatcher records into named numeric statistics and reports a summary
 * for each statistic. The inherited process method filters records by timestamp and then calls
 * processValidRecord. That method scans each record's lines and dispatches them by prefix to
 * parsers for top header, Cpu, Tasks, Mem/Swap, kswapd process and slabinfo lines. Each parser
 * checks token positions and either appends Statistic objects to the shared statistics list
 * through addStatistic or logs a warning. generateMessages later groups that list with
 * StatisticalTotals, sorts the summaries and adds labelled text to the message list, optionally
 * writing detailed data points to a .lst file when the "w" option is given.
 */
package oracle.rat.tfa.tnt.processors;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Logger;

import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.Statistic;
import oracle.rat.tfa.tnt.StatisticalSummary;
import oracle.rat.tfa.tnt.StatisticalTotals;
import oracle.rat.tfa.tnt.records.OSWatcherRecord;
import oracle.rat.tfa.tnt.records.Record;
import oracle.rat.tfa.tnt.util.DefaultTextFileWriter;
import oracle.rat.tfa.tnt.util.StringUtils;
import oracle.rat.tfa.tnt.util.TextFileWriter;

import org.apache.commons.cli.CommandLine;

public class OSWatcherProcessor extends TimedRecordProcessor implements CustomCounter
{
	/**
	 * Counts every record handed to processValidRecord, including records whose line list is null.
	 */
	private int validRecordCount = 0;
	/**
	 * Accumulates every Statistic from every record in arrival order; generateMessages totals it,
	 * and getStatistics returns this same list.
	 */
	private ArrayList statistics = new ArrayList();
	/**
	 * Replaceable through the package-level setter; it is opened and closed only within one
	 * generateMessages call.
	 */
	private TextFileWriter writer = new DefaultTextFileWriter();

	public boolean printTypeMatches()
	{
		return false;
	}

	public void generateMessages(ArrayList messageList)
	{
		boolean fileopen = false;
		CommandLine commandLine = getCommandLine();
		// Ends up true only when "w" was given and the open succeeded, so later file writes and
		// the close are skipped otherwise.
		fileopen = openFileIfRequested(fileopen, commandLine);
		StatisticalTotals totals = new StatisticalTotals(statistics);
		ArrayList summaries = new ArrayList(totals.getTotals().values());
		// Order comes from StatisticalSummary's natural ordering, which also decides which summary
		// supplies the heading.
		Collections.sort(summaries);
		addSummaryMessageToList(messageList, summaries.iterator(), fileopen, commandLine);
		// Runs after every summary has been written, so the file is complete before it is closed.
		closeFileIfRequested(fileopen);
	}

	private void closeFileIfRequested(boolean fileopen)
	{
		if (fileopen)
		{
			try
			{
				writer.close();
			}
			catch (IOException e)
			{
				getLogger().warning("Unable to close output file due to error: " + e.getMessage());
			}
		}
	}

	private boolean openFileIfRequested(boolean fileopen, CommandLine commandLine)
	{
		if (commandLine != null && commandLine.hasOption("w"))
		{
			String fileName = commandLine.getOptionValue("w");
			// The check is case-insensitive: "report" becomes "report.lst", while "OUT.LST" is
			// kept unchanged.
			if (!fileName.toLowerCase().endsWith(".lst"))
			{
				fileName = fileName + ".lst";
			}
			try
			{
				writer.open(fileName);
				fileopen = true;
			}
			catch (IOException e)
			{
				// On failure the incoming flag (false from generateMessages) is returned, so no
				// writes are attempted.
				getLogger().warning("Unable to open output file: " + fileName + " due to error: " + e.getMessage());
			}
		}
		return fileopen;
	}

	void setTextFileWriter(TextFileWriter writer)
	{
		this.writer = writer;
	}

	TextFileWriter getTextFileWriter()
	{
		return writer;
	}

	private void addSummaryMessageToList(ArrayList messageList, Iterator i, boolean outputFileRequested,
			CommandLine commandLine)
	{
		// The heading comes from the first summary only and is added even if that summary's own
		// text is then filtered out.
		boolean firstTime = true;
		while (i.hasNext())
		{
			StatisticalSummary summary = (StatisticalSummary) i.next();
			if (outputFileRequested)
			{
				// The file receives every summary, whatever the zero, extended or parameter
				// filtering below decides for the message list.
				writeSummaryToFile(summary);
			}

			if (firstTime)
			{
				messageList.add(summary.getLabelledHeading());
				firstTime = false;
			}

			addToListIfNotZeroOrExtendedOption(messageList, commandLine, summary);
		}
	}

	private void addToListIfNotZeroOrExtendedOption(ArrayList messageList, CommandLine cmdLine,
			StatisticalSummary summary)
	{
		// Always output if it has a non zero value
		// If it has a zero value then only output if the extended option selected
		// In addition if the user has added a single parameter on the command line, only
		// report the results that are used in that parameter.
		if ((!summary.isZero() || hasExtendedOptionOrParameter(cmdLine))
				&& (parameter == null || summary.getName().indexOf(parameter) > -1))
		{
			// The inherited parameter is matched as a substring: "kswapd" keeps top.kswapd.cpu and
			// top.kswapd.mem. A set parameter also admits zero-valued summaries, because
			// hasExtendedOptionOrParameter treats it like "e".
			messageList.add(summary.getLabelledText());
		}
	}

	private boolean hasExtendedOptionOrParameter(CommandLine cmdLine)
	{
		if (cmdLine != null && cmdLine.hasOption("e"))
		{
			return true;
		}
		// A non-empty parameter counts as an extended request, so zero summaries whose names
		// contain it are still listed.
		if (StringUtils.hasValue(parameter))
		{
			return true;
		}
		return false;
	}

	private void writeSummaryToFile(StatisticalSummary summary)
	{
		String statisticName = summary.getName();
		try
		{
			writer.writeln("Statistic: " + statisticName);
			// Four data points are written for each statistic, in the order first, highest, lowest
			// and last, and each one repeats its record's raw lines.
			writeStatisticDetails(summary.getEarliest(), "first." + statisticName);
			writeStatisticDetails(summary.getHighest(), "highest." + statisticName);
			writeStatisticDetails(summary.getLowest(), "lowest." + statisticName);
			writeStatisticDetails(summary.getLatest(), "last." + statisticName);
		}
		catch (IOException e)
		{
			getLogger().warning("Unable to write to output file due to error: " + e.getMessage());
		}
	}

	private void writeStatisticDetails(Statistic statistic, String statisticName) throws IOException
	{
		Source source = statistic.getSource();
		// The record is present here because addStatistic keeps records whenever "w" is set, which
		// is the same option that opens the file.
		OSWatcherRecord record = statistic.getRecord();
		writer.writeln("");
		writer.writeln("Data point: " + statisticName + ": " + statistic.toString());
		writer.writeln("" + source);
		writer.writeln("");
		writer.writeln("zzz ***" + record.getTimestamp());
		writer.writeln("");
		ArrayList lines = record.getLines();
		for (int j = 0; j < lines.size(); j++)
		{
			writer.writeln((String) lines.get(j));
		}
		writer.writeln("");
	}

	public void processValidRecord(Date timestamp, String hostName, Record record, Source source)
	{
		// Counted before the null check, so a record without lines still raises the count.
		validRecordCount++;
		OSWatcherRecord oswRecord = (OSWatcherRecord) record;
		ArrayList lines = oswRecord.getLines();
		// After a line beginning "slabinfo" appears, every later line of the same record goes to
		// the slabinfo parser; the marker line itself is not parsed.
		boolean processingSlabinfo = false;
		if (lines != null)
		{
			for (int i = 0; i < lines.size(); i++)
			{
				String line = (String) lines.get(i);
				if (line.startsWith("slabinfo"))
				{
					processingSlabinfo = true;
				}
				else
				{
					processEachLine(timestamp, hostName, source, lines, i, oswRecord, processingSlabinfo);
				}
			}
		}
	}

	private void processEachLine(Date timestamp, String hostName, Source source, ArrayList lines, int i,
			OSWatcherRecord record, boolean processingSlabinfo)
	{
		String line = (String) lines.get(i);
		if (processingSlabinfo)
		{
			processSlabinfoLine(timestamp, hostName, source, line, record);
		}
		else
		{
			// These are independent ifs rather than else-ifs, so a single line is tested against
			// every prefix and suffix.
			if (line.startsWith("top - "))
			{
				processTopLine(timestamp, hostName, source, line, record);
			}
			if (line.startsWith("Cpu"))
			{
				processCpuLine(timestamp, hostName, source, line, record);
			}
			if (line.startsWith("Tasks:"))
			{
				processTasksLine(timestamp, hostName, source, line, record);
			}
			// Mem and Swap share one parser, which derives the statistic prefix from the line's
			// first token.
			if (line.startsWith("Mem:"))
			{
				processMemSwapLine(timestamp, hostName, source, line, record);
			}
			if (line.startsWith("Swap:"))
			{
				processMemSwapLine(timestamp, hostName, source, line, record);
			}
			if (line.trim().endsWith("[kswapd0]"))
			{
				processKswapdLine(timestamp, hostName, source, line, record);
			}
		}
	}

	private void processSlabinfoLine(Date timestamp, String hostName, Source source, String line, OSWatcherRecord record)
	{
		// Skips the column-header line and blank lines, which carry no values.
		if (line.startsWith("# name") || line.trim().length() == 0) return;
		String[] tokens = org.apache.commons.lang.StringUtils.split(line, " ");
		try
		{
			// At least 6 tokens are required, though only positions 0, 1 and 3 are read. Each
			// value is parsed first, so a bad value throws before anything is added. Example:
			// "dentry 1200 1500 192 20 1" gives slabinfo.dentry.active_objs = 1200 and
			// slabinfo.dentry.object_size = 192.
			checkArraySize(tokens, 6);
			Double.parseDouble(tokens[1]);
			Double.parseDouble(tokens[3]);
			addStatistic("slabinfo." + tokens[0] + ".active_objs", timestamp, hostName, new BigDecimal(tokens[1]),
					source, record, "");
			addStatistic("slabinfo." + tokens[0] + ".object_size", timestamp, hostName, new BigDecimal(tokens[3]),
					source, record, "");
		}
		catch (NumberFormatException e)
		{
			// Short lines also end up here, because checkArraySize reports them as
			// NumberFormatException.
			createWarningMessage(line, source, "slabinfo." + tokens[0] + ".xxx", "0 through 15");
		}
	}

	private void processKswapdLine(Date timestamp, String hostName, Source source, String line, OSWatcherRecord record)
	{
		String[] tokens = org.apache.commons.lang.StringUtils.split(line, " ");
		try
		{
			// Needs 12 tokens. Positions 8 and 9 of the process row become the cpu and mem
			// percentages, and both are validated before either is added.
			checkArraySize(tokens, 12);
			Double.parseDouble(tokens[8]);
			Double.parseDouble(tokens[9]);
			addStatistic("top.kswapd.cpu", timestamp, hostName, new BigDecimal(tokens[8]), source, record, "%");
			addStatistic("top.kswapd.mem", timestamp, hostName, new BigDecimal(tokens[9]), source, record, "%");
		}
		catch (NumberFormatException e)
		{
			createWarningMessage(line, source, "top.kswapd.xxx statistics", "1 through 12");
		}
	}

	private void processTopLine(Date timestamp, String hostName, Source source, String line, OSWatcherRecord record)
	{
		String[] tokens = org.apache.commons.lang.StringUtils.split(line, " ");
		int offset = 0;
		// Lines of 13, 14 or 15 tokens ("up 20 min," "up 20 days, 3:15," "up 20 days, 20 min,") shift
		// the users and load-average fields right by 1, 2 or 3. Any other length uses the base positions.
		if (tokens.length == 13) offset = 1;
		if (tokens.length == 14) offset = 2;
		if (tokens.length == 15) offset = 3;
		// Example: "top - 10:00:00 up 20 min, 2 users, load average: 0.10, 0.20, 0.30" splits into
		// 13 tokens, giving offset 1. Users are then read at position 6 ("2"), with "users," at 7,
		// and the load averages are read at 10, 11 and 12.
		createTopUsersStatistic(timestamp, hostName, source, line, tokens, offset, record);
		createTopLoadAverageStatistics(timestamp, hostName, source, line, tokens, offset, record);
	}

	private void processCpuLine(Date timestamp, String hostName, Source source, String line, OSWatcherRecord record)
	{
		// Normalises each value and state into one token. ":100" and ",100" get a space so a
		// jammed 100 value splits off, and "% " is closed up. So "Cpu(s): 2.0% us," becomes tokens
		// "Cpu(s):" and "2.0%us,", giving top.cpu.util.us = 2.0.
		String copyLine = org.apache.commons.lang.StringUtils.replace(line, ":100", ": 100");
		copyLine = org.apache.commons.lang.StringUtils.replace(copyLine, ",100", ", 100");
		copyLine = org.apache.commons.lang.StringUtils.replace(copyLine, "% ", "%");
		String tokens[] = org.apache.commons.lang.StringUtils.split(copyLine, " ");
		try
		{
			checkArraySize(tokens, 8);
			// Starts at 1 to skip the "Cpu(s):" label. Statistics added for earlier tokens stay in
			// the list if a later token fails.
			for (int i = 1; i < tokens.length; i++)
			{
				String strippedVal = org.apache.commons.lang.StringUtils.strip(tokens[i], ",");
				String values[] = org.apache.commons.lang.StringUtils.split(strippedVal, "%");
				// A token with no state text after "%" is treated as malformed.
				if (values.length < 2) throw new NumberFormatException();
				Double.parseDouble(values[0]);
				String cpuState = values[1];
				addStatistic("top.cpu.util." + cpuState, timestamp, hostName, new BigDecimal(values[0]), source, record,
						"%");
			}
		}
		catch (NumberFormatException e)
		{
			createWarningMessage(line, source, "top.cpu.util.XX statistics", "1 through 8");
		}
	}

	private void processTasksLine(Date timestamp, String hostName, Source source, String line, OSWatcherRecord record)
	{
		String[] tokens = org.apache.commons.lang.StringUtils.split(line, " ");
		try
		{
			checkArraySize(tokens, 11);
			// Reads count/label pairs starting at position 1. "Tasks: 120 total, 1 running," gives
			// top.tasks.total = 120 and top.tasks.running = 1, with trailing commas stripped from
			// the labels.
			for (int i = 1; i < tokens.length; i += 2)
			{
				Integer.parseInt(tokens[i]);
				addStatistic("top.tasks." + org.apache.commons.lang.StringUtils.strip(tokens[i + 1], ","), timestamp,
						hostName, new BigDecimal(tokens[i]), source, record, "");
			}
		}
		catch (NumberFormatException e)
		{
			createWarningMessage(line, source, "top.tasks.X statistics", "1 through 10");
		}
	}

	private void processMemSwapLine(Date timestamp, String hostName, Source source, String line, OSWatcherRecord record)
	{
		String[] tokens = org.apache.commons.lang.StringUtils.split(line, " ");
		// The text before the colon, lowercased, becomes the prefix: "Mem: 8000k total," gives
		// top.mem.total = 8000 with units "k", since strip removes "k" from both ends of the
		// value.
		String prefix = tokens[0].substring(0, tokens[0].indexOf(':')).toLowerCase();
		try
		{
			checkArraySize(tokens, 9);
			for (int i = 1; i < tokens.length; i += 2)
			{
				Integer.parseInt(org.apache.commons.lang.StringUtils.strip(tokens[i], "k"));
				addStatistic("top." + prefix + "." + org.apache.commons.lang.StringUtils.strip(tokens[i + 1], ","),
						timestamp, hostName, new BigDecimal(org.apache.commons.lang.StringUtils.strip(tokens[i], "k")),
						source, record, "k");
			}
		}
		catch (NumberFormatException e)
		{
			createWarningMessage(line, source, "top." + prefix + ".X statistics", "1 through 8");
		}
	}

	private void checkArraySize(String[] tokens, int length)
	{
		// A line that is too short is signalled as NumberFormatException, so it follows the same
		// catch-and-warn path as an unparsable value.
		if (tokens.length < length) throw new NumberFormatException();
	}

	private void createTopLoadAverageStatistics(Date timestamp, String hostName, Source source, String line,
			String[] tokens, int offset, OSWatcherRecord record)
	{
		try
		{
			checkArraySize(tokens, 12);
			// Checking the label words at the shifted positions first makes a wrong offset produce
			// a warning instead of a wrong value.
			if (!"load".equals(tokens[7 + offset]) || !"average:".equals(tokens[8 + offset]))
			{
				throw new NumberFormatException();
			}
			Double.parseDouble(org.apache.commons.lang.StringUtils.strip(tokens[9 + offset], ","));
			Double.parseDouble(org.apache.commons.lang.StringUtils.strip(tokens[10 + offset], ","));
			Double.parseDouble(tokens[11 + offset]);
			addStatistic("top.loadavg.last01min", timestamp, hostName,
					new BigDecimal(org.apache.commons.lang.StringUtils.strip(tokens[9 + offset], ",")), source, record, "");
			addStatistic("top.loadavg.last05min", timestamp, hostName,
					new BigDecimal(org.apache.commons.lang.StringUtils.strip(tokens[10 + offset], ",")), source, record, "");
			addStatistic("top.loadavg.last15min", timestamp, hostName, new BigDecimal(tokens[11 + offset]), source,
					record, "");
		}
		catch (NumberFormatException e)
		{
			createWarningMessage(line, source, "top.loadavg.lastXmin statistics", "9 through 14");
		}
	}

	private void createTopUsersStatistic(Date timestamp, String hostName, Source source, String line, String[] tokens,
			int offset, OSWatcherRecord record)
	{
		try
		{
			// Lines of fewer than 9 tokens are rejected before indexing. Both "user," and "users,"
			// are accepted, so a count of 1 is recorded too.
			if (tokens.length < 9 || !"users,".equals(tokens[6 + offset]) && !"user,".equals(tokens[6 + offset]))
			{
				throw new NumberFormatException();
			}
			Integer.parseInt(tokens[5 + offset]);
			addStatistic("top.users", timestamp, hostName, new BigDecimal(tokens[5 + offset]), source, record, "");
		}
		catch (NumberFormatException e)
		{
			createWarningMessage(line, source, "top.users statistic", "8 through 10");
		}
	}

	private void createWarningMessage(String line, Source source, String statistic, String parms)
	{
		getLogger().warning(
				"Unable to derive " + statistic + " from line: " + line + ". Positions " + parms
						+ " were not the expected values. " + source);
	}

	private Logger getLogger()
	{
		// Logger.getLogger returns the same named logger on each call, so the repeated lookups
		// share one logger.
		return Logger.getLogger("oracle.rat.tfa.tnt.processors.OSWatcherProcessor");
	}

	public String getMessageLabel()
	{
		return "OSW rec";
	}

	public int getValidRecordCount()
	{
		return validRecordCount;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by callers affect the later
	 * totals.
	 */
	ArrayList getStatistics()
	{
		return statistics;
	}

	private void addStatistic(String statisticName, Date timestamp, String hostName, BigDecimal value, Source source,
			OSWatcherRecord record, String units)
	{
		CommandLine commandLine = getCommandLine();
		// With "w", the record is kept so writeStatisticDetails can print its raw lines; otherwise
		// null is stored in its place.
		if (commandLine != null && commandLine.hasOption("w"))
		{
			statistics.add(new Statistic(timestamp, hostName, statisticName, value, source, record, units));
		}
		else
		{
			statistics.add(new Statistic(timestamp, hostName, statisticName, value, source, null, units));
		}
	}
}
