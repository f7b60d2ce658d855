/*
 * Tallies log records that carry a message. Every non-empty record updates the overall counter and
 * the report date bounds. Records that pass the inherited timestamp check are counted by log type.
 * Those whose type also passes the optional type pattern have their text pruned and rewritten by
 * the replace rules, then are either counted as ignored or tallied as a distinct error. Both
 * tallies go through countUniqueOccurrences, which keeps a total count, per-host counts and the
 * earliest and latest occurrence for each key. For each record, parseTimestamp runs ahead of the
 * date check and of the tallies that read timestampParseSuccess and timestampAsDate.
 */
package oracle.rat.tfa.tnt.processors;

import java.util.HashMap;
import java.util.regex.Matcher;

import oracle.rat.tfa.tnt.Instance;
import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.records.BasicRecord;
import oracle.rat.tfa.tnt.records.Record;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * <code>TypedMessageProcessor</code> is the concrete class for processing typed message.
 **/

public class TypedMessageProcessor extends BaseMessageProcessor {

    /**
     * Key in each per-key host map that holds the overall count; joined with the suffixes below it
     * also forms TOTAL_TOKEN_FIRST and TOTAL_TOKEN_LAST, the earliest and latest Instance across
     * all hosts.
     */
    public static final String HOST_TOTAL_TOKEN = "TOTAL_TOKEN";

    /**
     * Suffixes appended to a lowercased host name, or to the total key, for the earliest and
     * latest Instance; host "DbA" gives "dba_FIRST" and "dba_LAST".
     */
    public static final String HOST_FIRST_TOKEN = "_FIRST";

    public static final String HOST_LAST_TOKEN = "_LAST";

    public String getMessageLabel() {
	return "Message";
    }

    public void process(Record record, Source source) {

        BasicRecord message = (BasicRecord)record;

        String host = message.getHost();

        // Records with an empty or missing message are skipped entirely and touch no counter.
        if ( StringUtils.hasValue(message.getMessage()) ) {

            totalMessageCount++;

            parseTimestamp(message.getTimestamp());

	    // Matcher variable used for type filtering

	    Matcher matchType = null;

            // Report bounds are recalculated for every record with a message, before the date
            // filter, so they span the whole input rather than only matching records.
            reportStartDate = calcStartDate(reportStartDate);

            reportEndDate = calcEndDate(reportEndDate);

            // Proceed only if the date was a match

            if ( checkIfTimestampMatches(message.getTimestamp()) ) {

                dateMessageCount++;

		matchingDateStartDate = calcStartDate(matchingDateStartDate);

		matchingDateEndDate = calcEndDate(matchingDateEndDate);

		// The defaultHost fallback applies only after the date check, so it affects only the two
		// tallies; the type tally that follows counts every date-matching record, whether or not
		// it then passes the type pattern.
		if ( host == null && defaultHost != null )
		    host = defaultHost;

		// Give visibility into log formats

		countUniqueOccurrences(messageTypes,message.getType(),host,source);

		// The matcher is built only when both pattern and type exist, and the short-circuit test
		// below reaches find() only in that same case, so matchType is not used while null; find()
		// accepts a match anywhere in the type, not just the whole string.
		if ( typePattern != null && message.getType() != null ) {

		    matchType = typePattern.matcher(message.getType())
;
		}

		// Apply type pattern filter if needed

		if ( message.getType() == null || typePattern == null ||
		     (matchType.find()) ) {

		    matchingTypeStartDate = calcStartDate(matchingTypeStartDate);

		    matchingTypeEndDate = calcEndDate(matchingTypeEndDate);

		    // Replace tokens in the message

		    String theMessage = StringUtils.prune(message.getMessage(),
							  maximumMessageLines);

		    // Replacement runs on the pruned text, and the ignore rules then test the rewritten
		    // text, so a replace rule can change whether an ignore rule matches.
		    theMessage = replaceMessage(theMessage);

		    if ( ignoreMessage(theMessage) ) {

			dateIgnoreErrorCount++;
		    }
		    else {

			dateErrorCount++;

			// The rewritten text is the key, so messages that differ only in parts changed by
			// replace rules collapse into one entry.
			countUniqueOccurrences(errorMessages, theMessage, host,source);

		    }

		}

	    }

        }

    }

    /**
     * Indicates that type matches are printed.
     */
    public boolean printTypeMatches() {
	return true;
    }

    /**
     * Determines unique occurrences of errors and log types from the logs.
     * @param theMap Hashmap of errors or log types
     * @param theKey key for errors or log types
     * @param host host id
     */
    private void countUniqueOccurrences(HashMap theMap,
					String theKey,
					String host,
					Source source) {

	HashMap hostMap = null;

	String hostKey = null;

	String firstHostKey = null;

	String lastHostKey = null;

	Instance firstInstance = null;

	Instance lastInstance = null;

	// An empty key records nothing; an empty host still updates the total count and total
	// first/last, but adds no host entries.
	if ( StringUtils.hasValue(theKey) ) {

	    if ( StringUtils.hasValue(host) ) {

		// Lowercasing makes "DbA" and "dba" share one count; host "DbA" yields the keys "dba",
		// "dba_FIRST" and "dba_LAST".
		hostKey = host.toLowerCase();
		firstHostKey = hostKey + HOST_FIRST_TOKEN;
		lastHostKey = hostKey + HOST_LAST_TOKEN;

	    }

	    if ( theMap.containsKey(theKey) ) {

		// Existing error message

		hostMap = (HashMap)theMap.get(theKey);

		// Increment host count

		int tmpInt = ((Integer)hostMap.get(HOST_TOTAL_TOKEN)).intValue();

		tmpInt++;

		hostMap.put(HOST_TOTAL_TOKEN,new Integer(tmpInt));

		// First and last instances change only when this record's timestamp parsed; otherwise only
		// the counts grow, so an entry can have counts without Instance keys.
		if ( timestampParseSuccess ) {

		    if ( hostMap.containsKey(HOST_TOTAL_TOKEN+HOST_FIRST_TOKEN) ) {

			firstInstance = (Instance)hostMap.get(HOST_TOTAL_TOKEN+HOST_FIRST_TOKEN);

			// before() is strict, so on a tie the earlier-seen Instance and its source are kept.
			if ( timestampAsDate.before(firstInstance.getTimestamp()) ) {

			    firstInstance = new Instance(timestampAsDate,source);

			    hostMap.put(HOST_TOTAL_TOKEN+HOST_FIRST_TOKEN, firstInstance);

			}

		    }
		    else {

			firstInstance = new Instance(timestampAsDate,source);

			hostMap.put(HOST_TOTAL_TOKEN+HOST_FIRST_TOKEN, firstInstance);

		    }

		    if ( hostMap.containsKey(HOST_TOTAL_TOKEN+HOST_LAST_TOKEN) ) {

			lastInstance = (Instance)hostMap.get(HOST_TOTAL_TOKEN+HOST_LAST_TOKEN);

			// after() is strict, so an equal timestamp leaves the stored latest Instance and its
			// source in place.
			if ( timestampAsDate.after(lastInstance.getTimestamp()) ) {

			    lastInstance = new Instance(timestampAsDate,source);

			    hostMap.put(HOST_TOTAL_TOKEN+HOST_LAST_TOKEN, lastInstance);

			}

		    }
		    else {

			lastInstance = new Instance(timestampAsDate,source);

			hostMap.put(HOST_TOTAL_TOKEN+HOST_LAST_TOKEN, lastInstance);

		    }

		}

		if ( hostKey != null ) {

		    if ( hostMap.containsKey(hostKey) ) {

			// Increment host count

			tmpInt = ((Integer)hostMap.get(hostKey)).intValue();

			tmpInt++;

			hostMap.put(hostKey, new Integer(tmpInt));

			if ( timestampParseSuccess ) {

			    if ( hostMap.containsKey(firstHostKey) ) {

				firstInstance = (Instance)hostMap.get(firstHostKey);

				if ( timestampAsDate.before(firstInstance.getTimestamp()) ) {

				    firstInstance = new Instance(timestampAsDate,source);

				    hostMap.put(firstHostKey,firstInstance);

				}

			    }
			    else {

				firstInstance = new Instance(timestampAsDate,source);

				hostMap.put(firstHostKey, firstInstance);

			    }

			    if ( hostMap.containsKey(lastHostKey) ) {

				lastInstance = (Instance)hostMap.get(lastHostKey);

				if ( timestampAsDate.after(lastInstance.getTimestamp()) ) {

				    lastInstance = new Instance(timestampAsDate,source);

				    hostMap.put(lastHostKey,lastInstance);

				}

			    }
			    else {

				lastInstance = new Instance(timestampAsDate,source);

				hostMap.put(lastHostKey, lastInstance);

			    }

			}

		    }
		    else {

			// A host new to an existing key starts at count 1, with first and last both set to the
			// current instance when the timestamp parsed.
			hostMap.put(hostKey,new Integer(1));

			if ( timestampParseSuccess ) {

			    hostMap.put(firstHostKey, new Instance(timestampAsDate,source));

			    hostMap.put(lastHostKey, new Instance(timestampAsDate,source));

			}

			theMap.put(theKey, hostMap);

		    }

		}

	    }
	    else {

		// First instance of an error message

		hostMap = new HashMap();

		// A new key starts its total, and the host count when a host is present, at 1; first and
		// last are separate Instance objects holding the same time and source.
		hostMap.put(HOST_TOTAL_TOKEN, new Integer(1));

		if ( timestampParseSuccess ) {

		    firstInstance = new Instance(timestampAsDate,source);

		    hostMap.put(HOST_TOTAL_TOKEN+HOST_FIRST_TOKEN, firstInstance);

		    lastInstance = new Instance(timestampAsDate,source);

		    hostMap.put(HOST_TOTAL_TOKEN+HOST_LAST_TOKEN, lastInstance);

		}

		if ( hostKey != null ) {

		    hostMap.put(hostKey, new Integer(1));

		    if ( timestampParseSuccess ) {

			firstInstance = new Instance(timestampAsDate,source);

			hostMap.put(firstHostKey, firstInstance);

			lastInstance = new Instance(timestampAsDate,source);

			hostMap.put(lastHostKey, lastInstance);

		    }

		}

		theMap.put(theKey, hostMap);

	    }

	}

    }

    /**
     * Scans the error message text for appearance of "ignore" messages and
     * returns true if found.
     */
    private boolean ignoreMessage(String theMessage) {

	// Rules are tried in array order and the first find() hit returns true; null entries are
	// skipped, and an empty array means nothing is ignored.
	for (int i=0; i < ignoreRules.length; i++) {

	    if ( ignoreRules[i] != null &&
		 ignoreRules[i].matcher(theMessage).find() ) {

		return(true);
	    }

	}

	return(false);

    }

    /**
     * Replaces configured tokens in the message text.
     */
    private String replaceMessage(String theMessage) {

	String tmpMessage = theMessage;

	// Rules apply in index order, each on the output of the previous one; text i pairs with rule
	// i, and an index lacking either is skipped. Matcher.replaceAll treats "$" and "\" in the
	// replacement as group references and escapes.
	for (int i=0; i < replaceText.length; i++) {

	    if ( replaceText[i] != null && i < replaceRules.length &&
		 replaceRules[i] != null ) {

		Matcher match = replaceRules[i].matcher(tmpMessage);

		tmpMessage = match.replaceAll(replaceText[i]);

	    }

	}

	return(tmpMessage);

    }

}
