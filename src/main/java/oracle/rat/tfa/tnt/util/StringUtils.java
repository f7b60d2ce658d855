/*
 * Stateless static text helpers for the report code; most treat a null input as empty or give null
 * back rather than throwing.
 */
package oracle.rat.tfa.tnt.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.rat.tfa.tnt.Renderable;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * String helpers of the tnt code; commons-lang's StringUtils is used beside it by its full name.
 */
public class StringUtils {

	/**
	 * The platform separator, which on Windows differs from the '\n' that prune splits on and
	 * BasicRecord.appendLine writes.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * @return false for null or "", true otherwise.
	 */
	public static boolean hasValue(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Appends <tag>value</tag> with the value XML-escaped; a null value gives an empty element.
	 */
	public static void renderElement(String tag, String value, StringBuffer sb) {
		// Only the value is escaped; the tag is appended as given.
		sb.append("<").append(tag).append(">");
		if (value != null) {
			sb.append(StringEscapeUtils.escapeXml(value));
		}
		sb.append("</").append(tag).append(">");
	}

	/**
	 * "/em/console/home?x=1" gives "em". A request with no directory before its file name, such
	 * as "/index.html", or no request at all gives null. A full URL is read from its path.
	 */
	public static String get1stDirFromRequest(String request) {
		if (!hasValue(request)) {
			return null;
		}
		String path = request;
		int scheme = path.indexOf("://");
		if (scheme > -1) {
			int slash = path.indexOf('/', scheme + 3);
			path = (slash > -1) ? path.substring(slash) : "/";
		}
		// The path ends at the first '?', ';' or '#', so "/a;s=1/b" is cut to "/a" and gives null.
		int end = org.apache.commons.lang.StringUtils.indexOfAny(path, "?;#");
		if (end > -1) {
			path = path.substring(0, end);
		}
		// All leading slashes are removed, so "//em/a" also gives "em"; a slash at index 0 then
		// cannot occur, and slash < 1 catches only a path with no further slash.
		path = org.apache.commons.lang.StringUtils.stripStart(path, "/");
		int slash = path.indexOf('/');
		if (slash < 1) {
			return null;
		}
		return path.substring(0, slash);
	}

	/**
	 * Keeps the first maxLines lines of a message.
	 */
	public static String prune(String text, int maxLines) {
		if (text == null) {
			return null;
		}
		// end starts at -1, so the first search begins at index 0; for "a\nb\nc" with maxLines 2
		// the newlines are found at 1 and 3 and "a\nb" is kept, while text with fewer newlines
		// than maxLines comes back whole.
		int end = -1;
		for (int i = 0; i < maxLines; i++) {
			end = text.indexOf('\n', end + 1);
			if (end < 0) {
				return text;
			}
		}
		return text.substring(0, end);
	}

	/**
	 * @return the widest label width of the Renderable items of the list, 0 if none.
	 */
	public static int getWidestLabel(ArrayList items) {
		int widest = 0;
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				// Items that are not Renderable, and a null list, add nothing.
				if (items.get(i) instanceof Renderable) {
					widest = Math.max(widest, ((Renderable) items.get(i)).getLabelWidth());
				}
			}
		}
		return widest;
	}

	public static int getWidestWidth(String one, String two) {
		return Math.max(one == null ? 0 : one.length(), two == null ? 0 : two.length());
	}

	public static int getWidestWidth(Set names) {
		int widest = 0;
		if (names != null) {
			for (Iterator i = names.iterator(); i.hasNext();) {
				Object name = i.next();
				if (name != null) {
					// Null names are skipped; other names are measured through toString.
					widest = Math.max(widest, name.toString().length());
				}
			}
		}
		return widest;
	}

	/**
	 * Right-aligns text in width by padding it on the left; longer text is returned whole.
	 */
	public static String right(String text, int width) {
		return org.apache.commons.lang.StringUtils.leftPad(text == null ? "" : text, width);
	}

	/**
	 * Breaks prefix + text into lines of at most max characters; the lines after the first are
	 * indented by the prefix width. Each line holds at least threshold characters of text, even when
	 * the prefix leaves less room.
	 */
	public static Collection wrap(String prefix, String text, int max, int threshold) {
		List lines = new ArrayList();
		String body = (text == null) ? "" : text;
		// room is at least threshold and at least 1, so each pass consumes text and the loop ends
		// even for threshold 0; prefix "E: " with max 8 gives room 5, and 12 characters give "E: "
		// plus 5, then two lines indented by 3 spaces holding 5 and 2.
		int room = Math.max(max - prefix.length(), Math.max(threshold, 1));
		String indent = org.apache.commons.lang.StringUtils.repeat(" ", prefix.length());
		String lead = prefix;
		// The do-while makes empty or null text still give one line holding the prefix.
		do {
			int cut = Math.min(room, body.length());
			lines.add(lead + body.substring(0, cut));
			body = body.substring(cut);
			lead = indent;
		} while (body.length() > 0);
		return lines;
	}

	/**
	 * @return the elements' texts sorted and joined by ", ".
	 */
	public static String getConcatenatedSortedElements(Collection elements) {
		List texts = new ArrayList();
		if (elements != null) {
			for (Iterator i = elements.iterator(); i.hasNext();) {
				// String.valueOf turns a null element into "null", which is sorted like any other
				// text; the sort is case-sensitive, so "B" comes before "a".
				texts.add(String.valueOf(i.next()));
			}
		}
		Collections.sort(texts);
		return org.apache.commons.lang.StringUtils.join(texts.iterator(), ", ");
	}

	/**
	 * Cuts text longer than max to max characters, ending it with "...".
	 */
	public static String truncateString(int max, String text) {
		if (text == null || text.length() <= max) {
			return text;
		}
		// abbreviate keeps max - 3 characters and adds "...", so "abcdefgh" at 6 gives "abc...";
		// it needs max of at least 4, so smaller limits cut plainly, without dots.
		return (max < 4) ? text.substring(0, max) : org.apache.commons.lang.StringUtils.abbreviate(text, max);
	}
}
