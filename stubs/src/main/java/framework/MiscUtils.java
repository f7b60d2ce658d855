package framework;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the application framework's utilities: a stack trace as text.
 */
public class MiscUtils {

	public static String getStringStackTrace(Throwable t) {
		StringWriter text = new StringWriter();
		t.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
