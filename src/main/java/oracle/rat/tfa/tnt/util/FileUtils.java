/*
 * Validates a property that names a file and raises IllegalArgumentException with text built from
 * the two MessageFormat patterns.
 */
package oracle.rat.tfa.tnt.util;

import java.io.File;
import java.util.Properties;

public class FileUtils {

	public static final String ERROR_NO_PROPERTY = "Required property {0} is not set";
	public static final String ERROR_BAD_FILE = "File {1} of property {0} cannot be read";

	/**
	 * Throws IllegalArgumentException unless the property names a readable file.
	 */
	public static void isFilePropertyValid(Properties props, String key) {
		String name = props.getProperty(key);
		if (!StringUtils.hasValue(name)) {
			throw new IllegalArgumentException(java.text.MessageFormat.format(ERROR_NO_PROPERTY, new Object[] {key}));
		}
		// A name of only spaces passes hasValue but trims to "", which is no file, so it fails
		// with ERROR_BAD_FILE; the message shows the untrimmed name.
		File file = new File(name.trim());
		if (!file.isFile() || !file.canRead()) {
			throw new IllegalArgumentException(java.text.MessageFormat.format(ERROR_BAD_FILE, new Object[] {key, name}));
		}
	}
}
