/*
 * Holds one directory entry as a map from lowercase attribute name to a Vector of string values,
 * with the lowercased distinguished name also stored under "dn", and compares it with the same
 * entry read from other connections. verify first records a text description of this entry in
 * Results. Then, when the rule asks for consistency and more than one connection is given, it
 * fetches the matching entry from each further connection through the EntryProvider and turns any
 * value differences into level 4 failures. Finally it runs each attribute rule. Comparison goes
 * through getComparableAttributeTypes and getComparableAttributeValues, so name lists, regex
 * ignore patterns and an optional value provider named by the EntryRule decide what counts as a
 * difference.
 */
package oracle.rat.tfa.tnt.ldap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.util.StringUtils;

public class LDAPEntry implements Entry
{
    /**
     * Shown in place of the values of an attribute listed in the no-describe names, so
     * describeAttributes prints a single line with this text for it.
     */
    public static final String HIDE_VALUE = "value not shown (use ldapsearch to view)";

    private String source;
    private String description;
    private String dn;
    /**
     * -1 means unset: the getters turn any value below 1 into 80 columns for the width and 10 for
     * the wrap threshold.
     */
    private int maxMessageWidth = -1;
    private int messageWrapThresh = -1;
    /**
     * The map passed to the constructor is kept by reference, not copied. getAttributeValues
     * lowercases the name before lookup, so keys must be stored lowercase to be found.
     */
    private HashMap attributes;  // <String, Vector of strings>
    /**
     * The four name lists below are only printed by describeEntry, with two exceptions: noCompAtts
     * also removes names from comparison (exact case), and noDescAtts hides values in
     * describeAttributes (any case).
     */
    private String[] baseAttrList;
    private String[] baseIgnoreAtts;
    private String[] noDescAtts;
    private String[] noCompAtts;

    private EntryRule entryRule;
    private ComparableValueProvider comparableProvider;

    /**
     * runEntryComparison uses this to fetch the same DN from another connection; the
     * package-private setter can replace it.
     */
    private EntryProvider provider = new DefaultEntryProvider();


    public LDAPEntry(String source, String description, String dn, HashMap attributes)
    {
        this.source = source;
        this.description = description;
        this.dn = dn;
        this.attributes = attributes;


        /*
         * Move the lowercased dn into the attribute list to treat it like an attribute.
         */
        if (StringUtils.hasValue(dn) && attributes != null) {
            Vector dnVector = new Vector();
            dnVector.add(dn.toLowerCase());
            this.attributes.put("dn", dnVector);
        }
    }


    public String getRDN()
    {
        return extractRDN(getDN());
    }



    void setEntryProvider(EntryProvider provider)
    {
        this.provider = provider;
    }


    public String[] getBaseAttributeList()
    {
        return baseAttrList;
    }


    public void setBaseAttributeList(String[] baseAttrList)
    {
        this.baseAttrList = baseAttrList;
    }


    public String[] getBaseIgnoreAttributes()
    {
        return baseIgnoreAtts;
    }


    public void setBaseIgnoreAttributes(String[] baseIgnoreAtts)
    {
        this.baseIgnoreAtts = baseIgnoreAtts;
    }


    public String[] getNoCompareAttributes()
    {
        return noCompAtts;
    }


    public void setNoCompareAttributes(String[] noCompAtts)
    {
        this.noCompAtts = noCompAtts;
    }


    public String[] getNoDescribeAttributes()
    {
        return noDescAtts;
    }


    public void setNoDescribeAttributes(String[] noDescAtts)
    {
        this.noDescAtts = noDescAtts;
    }


    public String getSource()
    {
        return source;
    }


    public String getDescription()
    {
        return description;
    }


    public int getMaxMessageWidth()
    {
        // Any value below 1, including the initial -1, gives 80 columns; verify and
        // runEntryComparison set 200 before describing.
        return this.maxMessageWidth < 1 ? 80 : this.maxMessageWidth;
    }


    public void setMaxMessageWidth(int wrap)
    {
        this.maxMessageWidth = wrap;
    }


    public int getMessageWrapThreshold()
    {
        return this.messageWrapThresh < 1 ? 10 : this.messageWrapThresh;
    }


    public void setMessageWrapThreshold(int thresh)
    {
        this.messageWrapThresh = thresh;
    }


    /**
     * Gives one line when both DNs are equal after trimming, ignoring case. Otherwise it gives two
     * lines, each naming its source and its DN, with both sources padded by StringUtils.right to
     * the wider source name.
     */
    public String[] getDifferencesHeader(Entry againstEntry)
    {
        String[] msg = null;

        int width = StringUtils.getWidestWidth(getSource(), againstEntry.getSource());

        if (getDN().trim().equalsIgnoreCase(againstEntry.getDN().trim())) {
            msg = new String[1];
            msg[0] = StringUtils.right("DN:", width) + " " + getDN();
        }
        else {
            msg = new String[2];

            MessageFormat mf = new MessageFormat("{0}, DN: {1}");
            msg[0] = mf.format(new Object[] { StringUtils.right(getSource(), width), getDN() });
            msg[1] = mf.format(new Object[] { StringUtils.right(againstEntry.getSource(), width), againstEntry.getDN() });
        }

        return msg;
    }


    public Set getAttributeTypes()
    {
        return this.attributes.keySet();
    }


    /**
     * With no names in noCompAtts and no ignore patterns on the rule, this returns the map's live
     * key set. Otherwise it builds a new set that leaves out names listed in noCompAtts
     * (case-sensitive) and names fully matched by an ignore pattern.
     */
    public Set getComparableAttributeTypes()
    {
        if (((noCompAtts == null) || (noCompAtts.length == 0)) && !hasEntryRuleIgnorePatterns()) {
            return getAttributeTypes();
        }

        Set types = new HashSet();
        Set nct = new HashSet();
        if (noCompAtts != null) {
            nct = new HashSet(Arrays.asList(noCompAtts));
        }

        Set attributeTypes = getAttributeTypes();
        for (Iterator i = attributeTypes.iterator(); i.hasNext();) {
            String attr = (String) i.next();
            if (!nct.contains(attr)) {
                if (!matchIgnorePatterns(attr)) {
                    types.add(attr);
                }
            }
        }

        return types;
    }


    private boolean hasEntryRuleIgnorePatterns()
    {
        if ((entryRule != null) && (entryRule.getIgnorePatterns().size() > 0)) {
            return true;
        }
        return false;
    }


    /**
     * Each pattern must match the whole name because matches is used, not find: "modify.*"
     * excludes modifytimestamp, but "time" does not.
     */
    private boolean matchIgnorePatterns(String attr)
    {
        ArrayList ignoreList = new ArrayList();

        if (entryRule != null) {
            ignoreList = entryRule.getIgnorePatterns();
        }

        for (int i = 0; i < ignoreList.size(); i++) {
            if (((Pattern) ignoreList.get(i)).matcher(attr).matches())
                return true;
        }

        return false;
    }


    /**
     * Gives null when the attribute is absent or has an empty Vector; otherwise only the first
     * value.
     */
    public String getFirstAttributeValue(String attributeName)
    {
        Vector values = getAttributeValues(attributeName);

        if ((values == null) || (values.size() == 0))
            return null;

        return (String) values.get(0);
    }


    public Vector getAttributeValues(String attributeName)
    {
        // Lookup is by lowercased name, so getAttributeValues("Mail") finds the key mail; a
        // missing key gives null.
        return (Vector) this.attributes.get(attributeName.toLowerCase());
    }


    /**
     * The comparison runs both ways: the first pass checks this entry's attributes against the
     * other entry, and the second checks the other entry's attributes against this one. An
     * attribute whose values differ therefore gives two lines, one per source, each listing that
     * side's values. An attribute present on only one side gives its values line plus a
     * does-not-exist line.
     */
    public ArrayList getDifferences(Entry againstEntry)
    {
        ArrayList differences = new ArrayList();
        boolean differencesFound = false;

        // Compare the DN.
        if (!getDN().equalsIgnoreCase(againstEntry.getDN())) {
            differences.add("Distinguished names (DN) are different");
        }

        // Missing / changed any values on the against entry
        differencesFound = compareAttributeValues(differences, this, againstEntry, differencesFound);
        // New values on the against entry
        differencesFound = compareAttributeValues(differences, againstEntry, this, differencesFound);

        return differences;
    }


    /**
     * Builds only the header lines; addEntryDescriptionToResults appends the attribute lines from
     * describeAttributes after them.
     */
    public ArrayList describeEntry()
    {
        int width = StringUtils.getWidestWidth(this.attributes.keySet());

        //If we bounce down into the DN attribute we need the width to be that of the description at least
        if (width < 11)
            width = 11;

        ArrayList desc = new ArrayList();
        desc.add("Entry description. ($Revision: /main/1 $)");
        desc.add("");
        desc.add(StringUtils.right("Entry", width) + ": " + this.description);
        desc.add(StringUtils.right("Source", width) + ": " + this.source);

        desc.addAll(StringUtils.wrap(StringUtils.right("DN", width) + ": ", getDN(), getMaxMessageWidth(), getMessageWrapThreshold()));

        addPropertyDescription(this.baseAttrList, "Attributes", desc, width);
        addPropertyDescription(this.baseIgnoreAtts, "Ignoring", desc, width);
        addPropertyDescription(this.noCompAtts, "No compare", desc, width);
        addPropertyDescription(this.noDescAtts, "No describe", desc, width);

        desc.add("");
        desc.add(StringUtils.right("Attributes", width));
        desc.add(StringUtils.right("----------", width));

        return desc;
    }


    /**
     * Adds nothing when the array is null. Duplicate names collapse in the HashSet before being
     * sorted and joined.
     */
    private void addPropertyDescription(String[] propVals, String propName, ArrayList desc, int width)
    {
        if (propVals != null)
            desc.add(StringUtils.right(propName, width) + ": " + StringUtils.getConcatenatedSortedElements(new HashSet(Arrays.asList(propVals))));
    }


    /**
     * Lines are sorted by attribute name. An attribute with values a and b gives one line labelled
     * with its name and one labelled (2), each wrapped to the message width and wrap threshold.
     */
    public ArrayList describeAttributes()
    {
        Vector vals = null;
        int width = StringUtils.getWidestWidth(this.attributes.keySet());

        ArrayList desc = new ArrayList();
        ArrayList types = new ArrayList(this.attributes.keySet());

        Collections.sort(types);

        //--------------------------------------
        // Process all entry attributes
        for (Iterator i = types.iterator(); i.hasNext();) {
            String type = (String) i.next();

            vals = null;
            String name;

            // A hidden attribute prints a single HIDE_VALUE line, however many values it has.
            if (!isAttributeIgnored(type, this.noDescAtts)) {
                vals = (Vector) this.attributes.get(type);
            }
            else {
                vals = new Vector();
                vals.add(HIDE_VALUE);
            }

            for (int k = 0; k < vals.size(); k++) {
                // Only show the attr name on the first message
                if (k == 0) {
                    name = type;
                }
                else {
                    // Make sure the message is aligned correctly
                    name = "(" + Integer.toString(k + 1) + ")";
                }
                desc.addAll(StringUtils.wrap(StringUtils.right(name, width)
                        + ": ", (String) vals.get(k), getMaxMessageWidth(), getMessageWrapThreshold()));

            }
        }

        return desc;
    }


    /**
     * Returns true if the evaluated attribute name matches one in the ignore list,
     * ignoring case.
     */
    private boolean isAttributeIgnored(String searchedType, String[] attributesToIgnore)
    {
        if (attributesToIgnore == null) {
            return false;
        }

        for (int i = 0; i < attributesToIgnore.length; i++) {
            if (attributesToIgnore[i].toLowerCase().equals(searchedType.toLowerCase())) {
                return true;
            }
        }

        return false;
    }


    /**
     * Only the first argument's comparable attribute types are checked, and the values for each
     * come from both entries' comparable values. Values are compared as sets with containsAll both
     * ways, so order and repeats don't matter: [a, a, b] equals [b, a]. A differing or missing
     * attribute adds a line with the first entry's values, truncated to that entry's maximum
     * width. A missing one also adds a line saying the attribute does not exist on the second
     * entry's source. The incoming flag is returned as true once any difference is seen.
     */
    private boolean compareAttributeValues(ArrayList differences, Entry againstEntry, Entry withEntry, boolean differencesFound)
    {
        for (Iterator i = againstEntry.getComparableAttributeTypes().iterator(); i.hasNext();) {
            String attr = (String) i.next();

            Vector vA = againstEntry.getComparableAttributeValues(attr);
            Vector vB = withEntry.getComparableAttributeValues(attr);

            // Look for changed values
            if ((vB == null) || (!vA.containsAll(vB)) || (!vB.containsAll(vA))) {
                if (!differencesFound) {
                    differencesFound = true;
                }

                MessageFormat mf = new MessageFormat("{0}, {1} values: {2}");
                int maxLen = StringUtils.getWidestWidth(againstEntry.getSource(), withEntry.getSource());
                String msg = mf.format(
                // Server name
                        new Object[] { StringUtils.right(againstEntry.getSource(), maxLen),
                                // Attr name
                                attr,
                                // All the attr values on the against entry
                                StringUtils.getConcatenatedSortedElements(vA) });
                differences.add(StringUtils.truncateString(againstEntry.getMaxMessageWidth(), msg));
            }

            if (vB == null) {
                differences.add(new MessageFormat("{0}, {1} does not exist").format(new Object[] { withEntry.getSource(), attr }));
            }
        }

        return differencesFound;
    }


    public String getDN()
    {
        return dn;
    }


    /**
     * attrRuleConn, or the first connection when it is null, is used only to label this entry's
     * description. The width is set to 200 before describing, so long values wrap later. The
     * consistency check is skipped when checkAttribName is true. The attribute rules always run
     * afterwards, in list order, each given this entry.
     */
    public void verify(LDAPConnection[] connections, Results results, EntryRule entryRule, RuleSet ruleSet, String testPrefix,
            Properties properties, boolean checkAttribName, LDAPConnection attrRuleConn, Verifier verifier)
    {

        LDAPConnection attrEntryConn = attrRuleConn;
        if (attrEntryConn == null) {
            attrEntryConn = connections[0];
        }


        setMaxMessageWidth(200);
        addEntryDescriptionToResults(this, results, entryRule, attrEntryConn);
        if (!checkAttribName) {
            checkConsistency(connections, results, entryRule);
        }

        //--------------------------
        // Attribute comparison
        // --------------------------
        ArrayList attrRuleList = entryRule.getAttributeRules();
        for (int j = 0; j < attrRuleList.size(); j++) {
            AttributeRule attrRule = (AttributeRule) attrRuleList.get(j);
            attrRule.verify(connections, this, results, ruleSet, entryRule, testPrefix, properties, verifier);
        } // End attr rule list
    }


    /**
     * The key is the rule description, the connection description in parentheses, and the DN. A
     * repeated key replaces the earlier description but keeps its place in the LinkedHashMap.
     */
    private void addEntryDescriptionToResults(Entry entry, Results results, EntryRule rule, LDAPConnection conn)
    {
        ArrayList description = entry.describeEntry();
        ArrayList attrDesc = entry.describeAttributes();

        for (int ix = 0; ix < attrDesc.size(); ix++) {
            description.add(attrDesc.get(ix));
        }

        results.addEntryDescription(rule.getDescription() + " (" + conn.getDescription() + ") " + entry.getDN(), description);
    }


    /**
     * Connection 0 is the reference. Each later non-null connection counts as one test and is
     * compared. A null connection is only logged, with 1-based numbering, and is not counted. A
     * NamingException while fetching the matching entry becomes a level 4 failure naming the DN,
     * and the loop moves on to the next connection.
     */
    private void checkConsistency(LDAPConnection connections[], Results results, EntryRule entryRule)
    {
        if (entryRule.getCheckconsistency() && (connections.length > 1)) {

            String thisCn = connections[0].getDescription();

            for (int k = 1; k < connections.length; k++) {
                if (connections[k] == null) {
                    Logger.getLogger("oracle.rat.tfa.tnt.ldap.LDAPEntry").severe(
                            "Unable to test entries at ldap connection " + (k + 1) + " (base=1), connection object is null!");
                }
                else {
                    results.incrementTestCount(new PlainText("entry-rule: " + entryRule.getDescription() + ", check consistency on " + thisCn + " to " + connections[k].getDescription()));

                    try {
                        runEntryComparison(connections, k, results, entryRule, thisCn);
                    }
                    catch (NamingException e) {
                        ArrayList fdata = new ArrayList();
                        fdata.add(new LabelledText("Verify", "Check consistency of " + entryRule.getDescription() + " on " + thisCn
                                + " to " + connections[k].getDescription()));
                        String description = entryRule.getFailprefix() + " Unable to get matching dn on " + connections[k].getDescription();

                        fdata.add(new LabelledText("Failure", description.trim()));
                        fdata.add(new LabelledText("dn", getDN()));
                        fdata.add(new LabelledText("NamingException", e.getMessage()));

                        Failure f = new Failure(fdata);
                        f.setLevel(4);
                        results.addFailure(f);
                    }
                }
            }
        }
    }


    /**
     * The matching entry gets width 200 and is described in Results before the comparison, so both
     * entries appear among the entry descriptions. All differences go into one level 4 failure:
     * the Verify and Failure labels, then the header lines from getDifferencesHeader, then each
     * difference line. A NamingException from the provider passes up to checkConsistency.
     */
    private void runEntryComparison(LDAPConnection connections[], int k, Results results, EntryRule entryRule, String thisCn)
            throws NamingException
    {
        LDAPEntry matchingEntry = provider.findEntry(connections[k], entryRule, getDN(), entryRule.getDescription());
        matchingEntry.setMaxMessageWidth(200);
        addEntryDescriptionToResults(matchingEntry, results, entryRule, connections[k]);

        ArrayList differences = getDifferences(matchingEntry);

        if (differences.size() > 0) {
            ArrayList fdata = new ArrayList();
            fdata.add(new LabelledText("Verify", "Compare " + entryRule.getDescription() + " on " + thisCn + " to "
                    + connections[k].getDescription()));
            fdata.add(new LabelledText("Failure", entryRule.getFailureDescription() + " entries on " + thisCn + " and "
                    + connections[k].getDescription() + " are not the same"));

            String[] headers = getDifferencesHeader(matchingEntry);

            for (int i = 0; i < headers.length; i++) {
                fdata.add(new PlainText(headers[i]));
            }

            for (int i = 0; i < differences.size(); i++) {
                fdata.add(new PlainText((String) differences.get(i)));
            }

            Failure f = new Failure(fdata);
            f.setLevel(4);
            results.addFailure(f);
        }
    }


    /**
     * Uses the value provider named by the entry rule when it loads; otherwise the stored values
     * are returned unchanged.
     */
    public Vector getComparableAttributeValues(String attributeName)
    {

        if (valueProviderConfigured()) {
            return this.comparableProvider.getComparableValues(attributeName, this);
        }
        else {
            return getAttributeValues(attributeName);
        }
    }


    /**
     * Each call loads and instantiates the class named by the rule, stores it in
     * comparableProvider and passes it the rule's params. No rule or a name without a value means
     * no provider. A load or instantiation failure is logged and also means no provider.
     */
    private boolean valueProviderConfigured()
    {

        if (this.entryRule == null) {
            return false;
        }

        String cvp = this.entryRule.getComparablevalueprovider();
        if (!StringUtils.hasValue(cvp)) {
            return false;
        }

        try {
            this.comparableProvider = (ComparableValueProvider) Class.forName(cvp).newInstance();
            this.comparableProvider.setParams(this.entryRule.getComparablevalueparams());
            return true;
        }
        catch (Exception e) {
            Logger.getLogger("oracle.rat.tfa.tnt.ldap.LDAPEntry").severe(
                    "Unable to load ComparableValueProvider: " + cvp + " Exception: " + e.toString());
            return false;
        }

    }


    public void setEntryRule(EntryRule entryRule)
    {
        this.entryRule = entryRule;
    }


    public EntryRule getEntryRule()
    {
        return this.entryRule;
    }


    /**
     * Takes the text before the first comma and returns what follows its first equals sign, so
     * cn=admin,dc=example,dc=com gives admin. A DN with no equals sign, such as admin, is returned
     * whole. Input that is null or blank after trimming gives an empty string.
     */
    public static String extractRDN(String dN)
    {
        if (StringUtils.hasValue(dN) && StringUtils.hasValue(dN.trim())) {
            String[] parts = org.apache.commons.lang.StringUtils.split(org.apache.commons.lang.StringUtils.split(dN, ",")[0], "=");
            if (parts.length > 1)
                return parts[1];
            else
                return parts[0];
        }
        else {
            return "";
        }
    }
}
