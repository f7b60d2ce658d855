package oracle.rat.tfa.tnt.processors;

import java.io.PrintStream;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.records.BasicRecord;
import oracle.rat.tfa.tnt.records.Record;

import org.apache.commons.cli.CommandLine;

/**
 * Prints each record whose timestamp, type, message and thread all match their patterns to the
 * given stream, one line per record.
 */
public class ScraperMessageProcessor implements MessageProcessor
{
	private PrintStream stdOut;
	private Pattern datePattern;
	private Pattern typePattern;
	private Pattern mesgPattern;
	private Pattern threadPattern;
	private boolean ovfOutput = false;
	private CommandLine commandLine;

	/**
	 * Implementation of the init method.
	 * 
	 * @return A array of Renderable objects representing the lines of result text
	 *         (i.e. not used for this processor. Simply return an empty array).
	 */
	public Renderable[] init()
	{
		return new Renderable[0];
	}

	public ScraperMessageProcessor(PrintStream out)
	{
		this.stdOut = out;
	}

	public void setOVFOutput(boolean b)
	{
		this.ovfOutput = b;
	}

	public void setDateMatch(String request)
	{
		// Date, type and thread patterns always ignore case; the message pattern ignores case only
		// on request.
		this.datePattern = Pattern.compile(request, Pattern.CASE_INSENSITIVE);
	}

	public void setTypeMatch(String request)
	{
		this.typePattern = Pattern.compile(request, Pattern.CASE_INSENSITIVE);
	}

	public void setMessageMatch(String request, boolean ignoreCase)
	{
		if (ignoreCase) this.mesgPattern = Pattern.compile(request, Pattern.CASE_INSENSITIVE);
		else
			this.mesgPattern = Pattern.compile(request);
	}

	public void setDateFormat(String pattern)
	{
		// Not used by this processor.
	}

	public String getDateFormat()
	{
		// Not used by this processor.
		return "";
	}

	public void setDefaultHost(String host)
	{
		// Not used by this processor.
	}

	public void setThreadMatch(String request)
	{
		this.threadPattern = Pattern.compile(request, Pattern.CASE_INSENSITIVE);
	}

	public void process(Record genericRecord, Source source)
	{
		BasicRecord record = (BasicRecord) genericRecord;
		boolean dateMatches = isItemMatched(datePattern, record.getTimestamp());
		boolean typeMatches = isItemMatched(typePattern, record.getType());
		boolean mesgMatches = isItemMatched(mesgPattern, record.getMessage());
		boolean threadMatches = isItemMatched(threadPattern, record.getThread());
		if (dateMatches && typeMatches && threadMatches && mesgMatches)
		{
			stdOut.println(record.getTimestamp() + " " + getOvf2ndItem(record.getType(), record.getThread()) + " "
					+ record.getMessage());
		}
	}

	private boolean isItemMatched(Pattern pattern, String itemValue)
	{
		// if not set, then we are not searching on that value, so declare a match
		if (pattern == null)
		{
			return true;
		}
		else if (itemValue != null && pattern.matcher(itemValue).find())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private String getOvf2ndItem(String type, String thread)
	{
		if (ovfOutput)
		{
			// With OVF output, threads shorter than 26 characters are printed whole. Otherwise
			// characters 23 to 25 are used, e.g. three characters from a 30-character thread.
			if (thread.length() < 26) return thread;
			return thread.substring(23, 26);
		}
		return type;
	}

	public void setCommandLine(CommandLine commandLine)
	{
		this.commandLine = commandLine;
	}

	public CommandLine getCommandLine()
	{
		return commandLine;
	}
}
