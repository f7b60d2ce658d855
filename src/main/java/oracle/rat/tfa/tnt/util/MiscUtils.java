package oracle.rat.tfa.tnt.util;

import framework.remote.RemoteResult;
import framework.remote.RemoteService;
import framework.remote.iRemoteOSTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import oracle.rat.tfa.tnt.ConfigurationAware;
import oracle.rat.tfa.tnt.FatalMessage;
import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.EntryProvider;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.LDAPContextSource;
import oracle.rat.tfa.tnt.ldap.LDAPEntry;
import oracle.rat.tfa.tnt.ldap.SearchProvider;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.SAXException;

@SuppressWarnings("unchecked")
public class MiscUtils {

	/**
	 * Static and shared by every caller. setHostNameProvider replaces it for all host-name lookups
	 * in this class.
	 */
	private static HostNameProvider hostNameProvider = new DefaultHostNameProvider();

	/**
	 * @param aHostNameProvider aHostNameProvider to assign.
	 */
	public static void setHostNameProvider(final HostNameProvider aHostNameProvider) {
		hostNameProvider = aHostNameProvider;
	}

	/**
	 * A null list counts as zero.
	 */
	public static int getFatalReadErrorCount(ArrayList list) {
		int c = 0;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) instanceof FatalMessage) {
					c++;
				}
			}
		}
		return c;
	}

	/**
	 * @param e reference to the exception to determine whether or not to swallow.
	 * @param match reference to the string that is matched in e's message.
	 * @throws Exception
	 */
	public static void swallowMatchingException(Exception e, String match) throws Exception {
		// Matching is a case-sensitive substring test. An empty match swallows any exception that
		// has a message. Otherwise the same instance is rethrown.
		if (e.getMessage() != null && e.getMessage().indexOf(match) > -1) {
			// do nothing
		} else {
			throw e;
		}
	}

	/**
	 * Deletes the oldest record from the array list
	 */
	public static void deleteOldestRecord(ArrayList record) {
		// Sorts the caller's list in place, so its order changes. The smallest element by natural
		// ordering is the one removed. Elements must be mutually Comparable, and an empty list
		// throws IndexOutOfBoundsException.
		Collections.sort(record);
		record.remove(0);
	}

	/**
	 * Appends one self-closing item element per entry, with no enclosing element. Entries that are
	 * neither LabelledText nor PlainText still yield an item with only the category.
	 */
	public static void renderItems(ArrayList itemList, String category, StringBuffer xmlList) {
		if (itemList != null) {
			for (int i = 0; i < itemList.size(); i++) {
				xmlList.append("<item ");
				if (category != null) {
					xmlList.append("category=\"" + StringEscapeUtils.escapeXml(category) + "\" ");
				}
				if (itemList.get(i) instanceof LabelledText) {
					if (StringUtils.hasValue(((LabelledText) itemList.get(i)).getLabel())) {
						xmlList.append("label=\"" + StringEscapeUtils.escapeXml(((LabelledText) itemList.get(i)).getLabel()) + "\" ");
					}
					if (StringUtils.hasValue(((LabelledText) itemList.get(i)).getText())) {
						xmlList.append("text=\"" + StringEscapeUtils.escapeXml(((LabelledText) itemList.get(i)).getText()) + "\" ");
					}
				}
				if (itemList.get(i) instanceof PlainText) {
					xmlList.append("text=\"" + StringEscapeUtils.escapeXml(((PlainText) itemList.get(i)).getText()) + "\" ");
				}
				xmlList.append("/>");
			}
		}
	}

	/**
	 * @return the local host name up to the first dot, or null if it cannot be resolved.
	 */
	public static String getHostName() {
		try {
			String hostname = hostNameProvider.getHostName();
			// Keeps the part before the first dot: "a.b.c" becomes "a".
			if (hostname != null && hostname.indexOf(".") > -1) {
				hostname = hostname.substring(0, hostname.indexOf("."));
			}
			return hostname;
		} catch (UnknownHostException uhe) {
			return null;
		}
	}

	public static String getFullHostName() {
		try {
			return hostNameProvider.getHostName();
		} catch (UnknownHostException uhe) {
			return null;
		}
	}

	/**
	 * Return signifies whether the two dates are at least a full day apart.
	 *
	 * @param older older date
	 * @param younger younger date
	 * @return the boolean, false if either date is null
	 */
	public static boolean isThereDayBetweenDates(Date older, Date younger) {
		if ((older == null) || (younger == null)) {
			return false;
		}

		// Whole days, truncated toward zero: 36 hours gives 1 and 23
		// hours gives 0. Truncating before taking the absolute value treats both orders alike.
		long diffInDays = (younger.getTime() - older.getTime()) / (24 * 3600 * 1000);

		if (diffInDays < 0) {
			diffInDays = diffInDays * -1;
		}

		if (diffInDays < 1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sets the supplied properties and configuration file in the configurationAware item.
	 */
	public static void setConfigurationAwareProperties(Object configurationAware, Properties props, File configFile) {
		if (configurationAware instanceof ConfigurationAware) {
			((ConfigurationAware) configurationAware).setConfigurationProperties(props);
			((ConfigurationAware) configurationAware).setConfigurationFile(configFile);
		}
	}

	/**
	 * @param ldapCon LDAP connection to use for the search.
	 * @param tildeDelimitedBaseDns tilde delimited string of all possible search bases "dc=com~dc=com,dc=de~dc=com,dc=us"
	 * @param searchFilter the search filter
	 * @return the distinct lower-cased DNs found under all search bases.
	 * @throws NamingException
	 */
	public static ArrayList getMatchingDNs(LDAPConnection ldapCon, String tildeDelimitedBaseDns, String searchFilter, SearchProvider sp, EntryProvider ep, int searchScope, int countLimit, int timeLimit) throws NamingException {
		// The base DNs are split on '~'. Each entry's DN has its base appended and is lower-cased,
		// so entries that differ only in case merge in the dedup. The returned order follows the
		// HashSet and is not stable.
		ArrayList listOfAllDNs = new ArrayList();
		NamingEnumeration searchResults = null;
		String[] baseDns = org.apache.commons.lang.StringUtils.split(tildeDelimitedBaseDns, "~");
		try {
			LDAPEntry ldapEntry;
			for (int j = 0; j < baseDns.length; j++) {
				sp.close(searchResults);
				searchResults = sp.search(ldapCon, baseDns[j], searchFilter, searchScope, countLimit, timeLimit, new String[] {"dn"});
				while (searchResults.hasMore()) {
					// The DN is built with an empty base here because the search base is appended
					// below.
					ldapEntry = ep.createEntryFromResult(ldapCon, (SearchResult) searchResults.next(), "", "Ldap entry");
					listOfAllDNs.add((ldapEntry.getDN() + baseDns[j]).toLowerCase());
				}
			}
		} finally {
			sp.close(searchResults);
		}

		// Dedup the DNs
		Set set = new HashSet(listOfAllDNs);
		ArrayList newList = new ArrayList();
		for (Iterator iter = set.iterator(); iter.hasNext();) {
			newList.add(iter.next());
		}

		return newList;
	}

	/**
	 * @param ldapCon LDAP connection to use.
	 * @param searchResult SearchResult from which to create the entry.
	 * @param basedn The base DN. ""
	 * @return The "other" LDAP entry type.
	 * @throws NamingException
	 */
	public static LDAPEntry entryFactory(LDAPConnection ldapCon, SearchResult searchResult, String basedn, String searchFilter) throws NamingException {
		// An empty omit array keeps every attribute.
		return new LDAPEntry(ldapCon.getDescription(), searchFilter, getDN(searchResult, basedn), convertAttributesToHashMap(searchResult.getAttributes(), new String[] {}));
	}

	/**
	 * @param url LDAP URL.
	 * @param user User name to bind the connection.
	 * @param password Password to bind the connection
	 * @param poolConnections whether or not to pool the created connections
	 * @return An LDAP context source with the passed attributes set.
	 * @throws Exception If there is a problem setting up the source (ie. not valid URL).
	 */
	public static LDAPContextSource sourceFactory(String url, String user, String password, boolean poolConnections) throws Exception {
		LDAPContextSource source = new LDAPContextSource();
		source.setUrl(url);
		source.setUserName(user);
		source.setPassword(password);
		source.setPooled(poolConnections);
		// Runs only after all four properties are set.
		source.afterPropertiesSet();
		return source;
	}

	/**
	 * Loads properties.
	 *
	 * @param configFile The configuration file from which to load the properties.
	 * @param warnings Optional. The array to add warnings about overwritten properties too.
	 * @param configProps The Properties object to set configuration in.
	 * @param duplicateWarning Format string for the warning to display.
	 */
	public static void loadConfigurationProperties(File configFile, ArrayList warnings, Properties configProps, String duplicateWarning) throws IOException {
		Properties props = new Properties();
		// Keys are stored lower-cased, so later files overwrite earlier ones regardless of key
		// case. For each overwrite the warning gets {0} the key, {1} the file path, {2} the new
		// value and {3} the old value.
		FileInputStream in = new FileInputStream(configFile);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		Enumeration e = props.propertyNames();
		String name, value, oldValue;
		while(e.hasMoreElements()) {
			name = (String) e.nextElement();
			value = props.getProperty(name);
			oldValue = (String) configProps.setProperty(name.toLowerCase(),value);
			//set warnings if were dupes accross multiple config files
			if ((oldValue != null) && (warnings != null)) {
				MessageFormat dup = new MessageFormat(duplicateWarning);
				warnings.add(new PlainText(dup.format(new Object[]{name.toLowerCase(), configFile.getAbsolutePath(), value, oldValue})));
			}
		}
	}

	/**
	 * Determines whether one datetime is in range of another.
	 *
	 * @param start Start datetime.
	 * @param end End datetime.
	 * @param rangeMins Number of minutes by which start may be after end.
	 * @return Whether or not the date is within range.
	 */
	public static boolean isDateInRange(final Date start, final Date end, final int rangeMins) {
		// If start is not after end, the result is true. Otherwise the gap is compared in whole
		// seconds: with rangeMins 5, a gap of 300.9 s truncates to 300 and passes, while 301 s
		// fails.
		final long diffMillis = start.getTime() - end.getTime();
		if (diffMillis < 1) {
			return true;
		} else if ((diffMillis / 1000) > (rangeMins * 60)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * @param properties Properties to search for group properties.
	 * @param group The name of the group to search in lowercase.
	 * @param propertyName Name of the property to match.
	 * @param errorFormat Format of the error message used when no matching property is found.
	 * @return Value of property if found, otherwise null if "null" was found as value to <code>propertyName</code> in the <code>group</code>.
	 * @throws IllegalArgumentException If there is no matching property found.
	 */
	public static String getGroupProperty(Properties properties, String group, String propertyName, String errorFormat) {
		// The key is lower-cased before lookup, matching how loadConfigurationProperties stores
		// keys. The error format gets {0} propertyName and {1} the full key. A value of "null", in
		// any case, maps to null.
		String property = group + "." + propertyName;
		String value = properties.getProperty(property.toLowerCase());
		if (value == null) {
			MessageFormat formatter = new MessageFormat(errorFormat);
			throw new IllegalArgumentException(formatter.format(new String[]{propertyName, property}));
		} else if ("null".equalsIgnoreCase(value)) {
			return null;
		}
		return value;
	}

	/**
	 * Renders a string based XML representation of the list.
	 * NameValuePair items in List are rendered in XML:
	 *  <list>
	 *    <pair name="id" value="user01"/>
	 *  </list>
	 *  @param aList List of items to render; items that are not NameValuePair are skipped.
	 *	@return String XML string representation thereof.
	 */
	public static String renderNameValuePairsXML(final List aList) {
		// A null list yields "<list></list>". Blank names or values are left out of their pair.
		final StringBuffer xml = new StringBuffer();
		xml.append("<list>");
		if (aList != null) {
			NameValuePair pair;
			for (final Iterator iter = aList.iterator(); iter.hasNext(); ) {
				final Object o = iter.next();
				if (o instanceof NameValuePair) {
					pair = (NameValuePair) o;
					xml.append("<pair ");
					appendAttribute(pair.getName(), "name", xml);
					appendAttribute(pair.getValue(), "value", xml);
					xml.append("/>");
				}
			}
		}
		xml.append("</list>");
		return xml.toString();
	}

	/**
	 * Appends a single attribute to the string buffer in XML format. If value has no value, nothing is appended.
	 * @param value String value to append.
	 * @param aName String name of the attribute.
	 * @param xml StrinbBuffer in which to append.
	 */
	private static void appendAttribute(final String value, final String aName, final StringBuffer xml) {
		if (StringUtils.hasValue(value)) {
			xml.append(aName + "=\"" + StringEscapeUtils.escapeXml(value) + "\" ");
		}
	}

	/**
	 * A name "uid=x" with base "dc=y" gives "uid=x,dc=y". A blank name gives just the base, and
	 * null for both gives "".
	 */
	public static String getDN(SearchResult searchResult, String basedn) {
		StringBuffer dn = new StringBuffer();
		if (searchResult != null) {
			String result = searchResult.getName();
			if (StringUtils.hasValue(result)) {
				dn.append(result);
				dn.append(",");
			}
		}

		if (basedn != null) {
			dn.append(basedn);
		}
		return dn.toString();
	}

	public static void renderMessages(PrintStream out, ArrayList messages) {
		int labelWidth = StringUtils.getWidestLabel(messages);
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i) instanceof Renderable) {
				out.println(((Renderable) messages.get(i)).render(labelWidth));
			}
		}
	}

	/**
	 * Extracts the integer value from the properties object item.
	 */
	public static int getIntProperty(Properties props, String itemName, int defaultValue) {
		// props.get ignores any defaults chained into the Properties. A missing key, a non-String
		// value or unparsable text all fall back to defaultValue.
		int itemValue = 0;
		if ((props == null) || (itemName == null)) return defaultValue;
		try {
			itemValue = Integer.parseInt((String) props.get(itemName));
		} catch (Exception e) {
			return defaultValue;
		}
		return itemValue;
	}

	/**
	 * Extracts the long value from the properties object item.
	 */
	public static long getLongProperty(Properties props, String itemName, long defaultValue) {
		long itemValue = 0;
		if ((props == null) || (itemName == null)) return defaultValue;
		try {
			itemValue = Long.parseLong((String) props.get(itemName));
		} catch (Exception e) {
			return defaultValue;
		}
		return itemValue;
	}

	/**
	 * Extracts the double value from the properties object item.
	 */
	public static double getDoubleProperty(Properties props, String itemName, double defaultValue) {
		double itemValue = 0;
		if ((props == null) || (itemName == null)) return defaultValue;
		try {
			itemValue = Double.parseDouble((String) props.get(itemName));
		} catch (Exception e) {
			return defaultValue;
		}
		return itemValue;
	}

	/**
	 * Extracts the boolean value from the properties object item.
	 */
	public static boolean getBooleanProperty(Properties props, String itemName, boolean defaultValue) {
		boolean itemValue = false;
		if ((props == null) || (itemName == null)) return defaultValue;
		// A present value other than "true", in any case, gives false rather than the default.
		String value = (String) props.get(itemName);
		if (value == null) return defaultValue;
		itemValue = Boolean.valueOf(value).booleanValue();
		return itemValue;
	}

	/**
	 * Extracts the string value from the properties object item.
	 */
	public static String getStringProperty(Properties props, String itemName, String defaultValue) {
		if ((props == null) || (itemName == null)) return defaultValue;
		if (props.get(itemName) == null) return defaultValue;
		return (String) props.get(itemName);
	}

	/**
	 * Unknown scope values are described as "one", the same as ONELEVEL_SCOPE.
	 */
	public static String getScopeDescription(int searchScope) {
		switch (searchScope) {
			case SearchControls.ONELEVEL_SCOPE :
				return "one";
			case SearchControls.OBJECT_SCOPE :
				return "obj";
			case SearchControls.SUBTREE_SCOPE :
				return "sub";
			default :
				return "one";
		}
	}

	/**
	 * Blank input gives defaultScope, but any other unrecognised text gives ONELEVEL_SCOPE. "sub"
	 * and "obj" are matched case-insensitively after trimming.
	 */
	public static int getScopeInteger(String scopeString, int defaultScope) {
		if (StringUtils.hasValue(scopeString)) {
			if ("sub".equalsIgnoreCase(scopeString.trim())) {
				return SearchControls.SUBTREE_SCOPE;
			} else if ("obj".equalsIgnoreCase(scopeString.trim())) {
				return SearchControls.OBJECT_SCOPE;
			} else {
				return SearchControls.ONELEVEL_SCOPE;
			}
		} else {
			return defaultScope;
		}
	}

	/**
	 * This converts the attributes to a hashmap once a query has been executed.
	 *
	 * @param attributes The attributes from the query.
	 * @param omitAttributes Attribute ids to leave out; pass an empty array to keep all.
	 * @return A hash map keyed by lower-cased attribute id, each holding a vector of the values as strings.
	 * @throws NamingException If there is a problem selecting attributes from the result set.
	 */
	public static HashMap convertAttributesToHashMap(Attributes attributes, String[] omitAttributes) throws NamingException {
		// Hash map to put key values in. Vector of values, key of attribute.
		HashMap attributeMap = new HashMap();

		NamingEnumeration listOfAttributes = attributes.getAll();
		Attribute attribute;
		String id;
		Vector values;
		Object value;
		while (listOfAttributes.hasMore()) {
			attribute = (Attribute) listOfAttributes.next();
			// Ids are lower-cased, and okToGetValues lower-cases the omit list, so omission
			// ignores case.
			id = attribute.getID().toLowerCase();
			if (okToGetValues(id, omitAttributes)) {
				values = new Vector();

				NamingEnumeration listOfValues = attribute.getAll();
				while (listOfValues.hasMore()) {
					value = listOfValues.next();
					addAttributeValueToVectorAsString(attribute, values, value);
				}

				attributeMap.put(id, values);
			}
		}
		return attributeMap;
	}

	/**
	 * Adds the value to the vector as a string; byte arrays are decoded as UTF-8.
	 */
	public static void addAttributeValueToVectorAsString(Attribute attribute, Vector values, Object value) throws NamingException {
		// Binary values are decoded as UTF-8 rather than shown with byte[]'s toString.
		if (value instanceof byte[]) {
			byte[] bytes = (byte[]) value;
			try {
				values.add(new String(bytes, "UTF-8"));
			} catch (UnsupportedEncodingException uce) {
				// value is skipped
			}
		} else {
			values.add(value.toString());
		}
	}

	/**
	 * Falls back to the rule's level when the property derives AttributeRule.DEFAULT_LEVEL.
	 */
	public static int getLevel(String attribute, Properties props, AttributeRule attributeRule) {
		// The rule's own level is used whenever deriveLevel returns DEFAULT_LEVEL.
		int defaultLevel = AttributeRule.deriveLevel((String) props.get(attribute));

		if (defaultLevel == AttributeRule.DEFAULT_LEVEL) {
			defaultLevel = attributeRule.getLevelAsInt();
		}

		return defaultLevel;
	}

	private static boolean okToGetValues(String attribute, String[] dontLook) {
		for (int i = 0; i < dontLook.length; i++) {
			if (dontLook[i].toLowerCase().equals(attribute)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isPropertyEqualTo(String propName, String matchValue, Properties props, boolean defaultValue) {
		if ((props == null) || (propName == null)) {
			return defaultValue;
		}
		// Only the property value is trimmed, and the comparison ignores case. A missing property
		// with a null matchValue counts as equal. A mismatch returns defaultValue, not false.
		String value = (String) props.get(propName);
		if (bothParametersAreNull(value, matchValue)) {
			return true;
		}
		if ((value != null) && (value.trim().equalsIgnoreCase(matchValue))) {
			return true;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Helper method to increase readability.  Used by isPropertyEqualTo method above
	 * @param aProperty the property
	 * @param aMatchValue the match value
	 * @return boolean both null then true
	 */
	private static boolean bothParametersAreNull(Object aProperty, Object aMatchValue) {
		if (aProperty == null && aMatchValue == null) {
			return true;
		}
		return false;
	}

	/**
	 * Parses the xml file using Digester rules read from the rules file.
	 */
	public static Object load(String rules, String xml) throws IOException, SAXException {
		File rulesFile = new File(rules);
		File xmlFile = new File(xml);
		// The parsed root is kept before the digester is cleared and its root reset.
		Digester dig = DigesterLoader.createDigester(rulesFile.toURL());
		Object root = dig.parse(xmlFile);
		dig.clear();
		dig.resetRoot();
		return root;
	}

	/**
	 * Writes the supplied message to the log provided only every X simulations as denoted by interval.
	 *
	 * @param logger Logger to write the message too.
	 * @param count The count of times invoked.
	 * @param interval The number of simulations between messages.
	 * @param text The text of the message to log.
	 */
	public static void logHeartbeatMessage(Logger logger, int count, int interval, String text) {
		// Logs on counts 0, interval, 2*interval and so on: with interval 100 that is 0, 100, 200.
		// An interval of 0 throws ArithmeticException.
		if (count % interval == 0) {
			logger.info(text);
		}
	}

	public static RemoteResult runRemoteCommand(RemoteService remoteService, String command, Logger logger, int timeOutInSeconds) throws InterruptedException, RemoteException {
		logger.info("Using " + remoteService.getRemoteHostname() + " to run: " + command);
		// The remote object must be an iRemoteOSTask, otherwise the cast throws
		// ClassCastException.
		return ((iRemoteOSTask) remoteService.getRemoteObject()).runCommand(timeOutInSeconds, command, null);
	}


}
