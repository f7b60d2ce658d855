package tnt.base;

/**
 * Stand-in for the outside tnt base library: credentials in the settings are stored base64
 * encoded, and fromBase decodes them.
 */
public class BaseUtil {

	public static String fromBase(String encoded) {
		return new String(java.util.Base64.getDecoder().decode(encoded.trim()));
	}
}
