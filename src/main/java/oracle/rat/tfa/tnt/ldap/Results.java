/*
 * Gathers the outcome of an LDAP verification run: info, warning and fatal messages, test
 * descriptions, failures with numeric levels, and entry descriptions. It renders them all as one
 * XML document. Callers add to the lists and counters while tests run; renderXML then writes the
 * groups in a fixed order and ends with a status derived from failure levels and message lists.
 * Entry descriptions keep insertion order in a LinkedHashMap keyed by title, and each description
 * line is split at its first colon-space into a label and a text.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class Results
{
    /**
     * testCount and failCount are incremented in the same calls that add to tests and failures.
     * fatalCount and matchCount are separate counters not tied to any list.
     */
    private int testCount = 0;
    private int failCount = 0;
    private int fatalCount = 0;
    private int matchCount = 0;

    private ArrayList info = new ArrayList();
    private ArrayList fatals = new ArrayList();
    private ArrayList tests = new ArrayList();
    private ArrayList warnings = new ArrayList();
    private ArrayList failures = new ArrayList();

    /**
     * Starts as OK and is changed only in renderStatus.
     */
    private String status;

    private LinkedHashMap entryDescriptions = new LinkedHashMap();


    public Results()
    {
        this.status = "OK";
    }


    /**
     * Filters by exact level and keeps the order in which failures were added; renderStatus and
     * renderFailures call this once per level.
     */
    public ArrayList getFailures(int level)
    {
        ArrayList fails = new ArrayList();

        for (int ix = 0; ix < this.failures.size(); ix++) {
            Failure f = (Failure) this.failures.get(ix);
            if (f.getLevel() == level) {
                fails.add(f);
            }
        }

        return fails;
    }


    public int getMatchCount()
    {
        return this.matchCount;
    }


    public int getTestCount()
    {
        return this.testCount;
    }


    public int getFailCount()
    {
        return this.failCount;
    }


    public int getFatalCount()
    {
        return this.fatalCount;
    }


    public void incrementTestCount(Renderable test)
    {
        this.testCount++;

        this.tests.add(test);
    }


    public void incrementFatalCount()
    {
        this.fatalCount++;
    }


    public void incrementMatchCount()
    {
        this.matchCount++;
    }


    public ArrayList getInfoMessages()
    {
        return this.info;
    }


    public ArrayList getFailures()
    {
        return this.failures;
    }


    public ArrayList getTestDetails()
    {
        return this.tests;
    }


    public ArrayList getWarningMessages()
    {
        return this.warnings;
    }


    public ArrayList getFatalMessages()
    {
        return this.fatals;
    }


    public void addInfoMessage(Renderable renderable)
    {
        this.info.add(renderable);
    }


    public void addFatalMessage(Renderable renderable)
    {
        this.fatals.add(renderable);
    }


    public void addWarningMessage(Renderable renderable)
    {
        this.warnings.add(renderable);
    }


    public void addFailure(Failure failure)
    {
        this.failCount++;
        this.failures.add(failure);
    }


    public LinkedHashMap getEntryDescriptions()
    {
        return this.entryDescriptions;
    }


    public void addEntryDescription(String key, ArrayList description)
    {
        this.entryDescriptions.put(key, description);
    }


    public String renderXML()
    {
        // Output order is fatal, info and warning messages, then test details, entries, failures
        // by level, and status. Empty message, test, entry and failure groups are left out; status
        // is always written.
        StringBuffer sb = new StringBuffer();
        sb.append("<results>");

        renderMessages(sb, this.fatals, "Fatal messages", "fatal");
        renderMessages(sb, this.info, "Search results", "info");
        renderMessages(sb, this.warnings, "Warnings", "warn");

        renderTests(sb);
        renderEntries(sb);
        renderFailures(sb);
        renderStatus(sb);

        sb.append("</results>");
        return sb.toString();
    }


    private void renderMessages(StringBuffer sb, ArrayList messages, String label, String category)
    {
        if (messages.size() > 0) {
            sb.append("<group group=\"" + label + "\" >");
            MiscUtils.renderItems(messages, category, sb);
            sb.append("</group>");
        }
    }


    /**
     * Checks go from most to least severe. Any level 0 failure or fatal message gives CRITICAL.
     * Otherwise, warnings or failures at levels 1 to 3 give WARNING. Otherwise, failures at levels
     * 4, 5 or 7 give INFO. The later checks apply only while status is still OK, so a run with
     * both a level 0 and a level 4 failure stays CRITICAL. Levels 6 and 8 never change the status.
     */
    private void renderStatus(StringBuffer sb)
    {
        // check crit
        if ((getFailures(0).size() > 0) || (this.fatals.size() > 0)) {
            this.status = "CRITICAL";
        }

        // check warning
        boolean hasImportantFailures = ((getFailures(1).size() > 0)
                || (getFailures(2).size() > 0) || (getFailures(3).size() > 0));
        if ("OK".equals(this.status) && ((this.warnings.size() > 0) || hasImportantFailures)) {
            this.status = "WARNING";
        }

        // check info
        hasImportantFailures = ((getFailures(5).size() > 0) || (getFailures(4).size() > 0) || (getFailures(7).size() > 0));
        if ("OK".equals(this.status) && (hasImportantFailures)) {
            this.status = "INFO";
        }

        // output
        sb.append("<status>");
        sb.append(this.status);
        sb.append("</status>");
    }


    /**
     * Splits each test text before ", attribute-rule: " or ", check consistency on"
     * into a label and a text.
     */
    private void renderTests(StringBuffer sb)
    {
        if (this.tests.size() > 0) {
            sb.append("<group group=\"Test details\" >");
            for (int k = 0; k < this.tests.size(); k++) {


                // Example: "entry-rule: users, check consistency on A to B" gives the label
                // "entry-rule: users" and the text "check consistency on A to B", because skip
                // drops the comma and space. Without either marker the label is empty and the
                // whole string is the text.
                String teststr = ((PlainText) this.tests.get(k)).getText();
                int split = 0;
                int skip = 0;


                int splitidx = teststr.indexOf(", attribute-rule: ");
                if (splitidx == -1) {
                    splitidx = teststr.indexOf(", check consistency on");
                }

                if (splitidx == -1) {
                    splitidx = 0;
                    skip = 0;
                }
                else {
                    skip = 2;
                }

                sb.append("<item category=\"test\" ");
                sb.append("label=\"" + StringEscapeUtils.escapeXml(teststr.substring(split, splitidx)) + "\" ");
                sb.append("text=\"" + StringEscapeUtils.escapeXml(teststr.substring(splitidx + skip)) + "\" ");

                sb.append("/>");
            }
            sb.append("</group>");
        }
    }


    private void renderFailures(StringBuffer sb)
    {
        // Levels 0 to 8 are rendered in that order. Each group is titled with its count and the
        // capitalized level name from AttributeRule.deriveLevelDescription.
        for (int j = 0; j < 9; j++) {
            ArrayList fails = getFailures(j);

            if (fails.size() > 0) {
                sb.append("<group group=\"" + fails.size() + " "
                        + StringUtils.capitalize(AttributeRule.deriveLevelDescription(j)) + " level failure(s)\" >");
                for (int k = 0; k < fails.size(); k++) {
                    Failure f = (Failure) fails.get(k);
                    sb.append(f.renderXML());
                }
                sb.append("</group>");
            }
        }
    }


    private void renderEntries(StringBuffer sb)
    {
        if (this.entryDescriptions.size() > 0) {
            sb.append("<group group=\"Entries and attributes\" >");
            Iterator entries = this.entryDescriptions.keySet().iterator();

            while (entries.hasNext()) {
                // renderSingleEntry advances the iterator itself, taking exactly one key per call.
                renderSingleEntry(sb, entries);
            }
            sb.append("</group>");
        }
    }


    private void renderSingleEntry(StringBuffer sb, Iterator entries)
    {
        String entryTitle;
        entryTitle = (String) entries.next();
        sb.append("<group group=\"" + StringEscapeUtils.escapeXml(entryTitle) + "\" >");
        ArrayList description = (ArrayList) this.entryDescriptions.get(entryTitle);

        // Null lines are skipped; every other line becomes one item.
        for (int m = 0; m < description.size(); m++) {
            final String string = (String) description.get(m);

            if (string != null) {
                sb.append("<item ");
                // Only the first colon-space splits the line, so a value containing ": " stays
                // whole in the text, and padded labels keep their leading spaces. A line whose
                // remainder fails hasValue gets only a label. A line without the separator, such
                // as the Attributes heading, gets only a text.
                int s = string.indexOf(": ");

                if (s > -1) {
                    sb.append("label=\"" + StringEscapeUtils.escapeXml(string.substring(0, s)) + "\" ");
                    if (oracle.rat.tfa.tnt.util.StringUtils.hasValue(string.substring(s + 2)))
                        sb.append("text=\"" + StringEscapeUtils.escapeXml(string.substring(s + 2)) + "\" ");
                }
                else {
                    sb.append("text=\"" + StringEscapeUtils.escapeXml(string) + "\" ");
                }
                sb.append("/>");
            }
        }
        sb.append("</group>");
    }


}
