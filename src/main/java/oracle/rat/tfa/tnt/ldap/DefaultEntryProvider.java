/*
 * Builds an LDAPEntry for one DN by reading its attributes through the connection's DirContext,
 * shaped by an optional EntryRule. findEntry asks only for the attributes the rule lists and
 * converts them to a map without the ignored ones. It then copies the rule's ignore, no-compare
 * and no-describe lists onto the entry. The static helpers split the rule's comma-separated
 * strings and lowercase every list except the attribute list. A null rule or a null list yields
 * the defaults. Search results become entries through MiscUtils.entryFactory.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.HashMap;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.lang.StringUtils;

public class DefaultEntryProvider implements EntryProvider
{
	public LDAPEntry findEntry(LDAPConnection ldap, EntryRule theEntryRule, String dn, String theDescription)
					throws NamingException
	{
		String[] attrList = getAttributeList(theEntryRule);
		String[] ignoreAttrs = getIgnoreList(theEntryRule);

		// Nothing is caught here, so a DN that cannot be read surfaces as a NamingException to the
		// caller.
		Attributes attributes = ldap.getDirContext().getAttributes(dn, attrList);
		HashMap values = MiscUtils.convertAttributesToHashMap(attributes, ignoreAttrs);

		LDAPEntry entry = new LDAPEntry(ldap.getDescription(), theDescription, dn, values);
		entry.setBaseAttributeList(attrList);
		entry.setBaseIgnoreAttributes(ignoreAttrs);
		entry.setNoCompareAttributes(getNoCompares(theEntryRule));
		entry.setNoDescribeAttributes(getNoDescribes(theEntryRule));
		entry.setEntryRule(theEntryRule);

		return entry;
	}

	public LDAPEntry createEntryFromResult(LDAPConnection ldap, SearchResult result, String url, String theDescription)
					throws NamingException
	{
		return MiscUtils.entryFactory(ldap, result, url, theDescription);
	}

	static String[] getAttributeList(EntryRule theRule)
	{
		// With no rule or no list, the single "*" asks the directory for all user attributes.
		String[] results = {"*"};
		if (theRule != null && theRule.getAttributelist() != null)
		{
			String attrString = theRule.getAttributelist();
			// Commons-lang split drops empty tokens, so "cn,,mail" gives two names.
			results = StringUtils.split(attrString, ",");
		}
		return results;
	}

	static String[] getIgnoreList(EntryRule theRule)
	{
		// An empty array rather than null, so callers can loop without a null check.
		String[] results = {};
		if (theRule != null && theRule.getIgnoreattributes() != null)
		{
			// The list is lowercased, so "CN,Mail" becomes {"cn","mail"}, while the attribute list
			// keeps its case.
			String attrString = theRule.getIgnoreattributes().toLowerCase();
			results = StringUtils.split(attrString, ",");
		}
		return results;
	}

	static String[] getNoCompares(EntryRule theRule)
	{
		String[] results = {};
		if (theRule != null && theRule.getNocompareattributes() != null)
		{
			String noAttrs = theRule.getNocompareattributes().toLowerCase();
			results = StringUtils.split(noAttrs, ",");
		}
		return results;
	}

	static String[] getNoDescribes(EntryRule theRule)
	{
		String[] results = {};
		if (theRule != null && theRule.getNodescribeattributes() != null)
		{
			String nodescAttrs = theRule.getNodescribeattributes().toLowerCase();
			results = StringUtils.split(nodescAttrs, ",");
		}
		return results;
	}
}
