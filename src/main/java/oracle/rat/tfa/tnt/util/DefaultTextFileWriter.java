/*
 * Writes lines of text to a file: open must come first and creates or truncates the file, writeln
 * prints one line, and close releases both writers.
 */
package oracle.rat.tfa.tnt.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.io.IOUtils;

public class DefaultTextFileWriter implements TextFileWriter {

	private PrintWriter pw;
	private FileWriter fw;

	public void open(String path) throws IOException {
		//2nd parameter false = overwrite file
		//			      true = append to file
		fw = new FileWriter(path, false);
		// Autoflush is on, so each println reaches the file straight away.
		pw = new PrintWriter(fw, true);
	}

	public void writeln(String outLine) throws IOException {
		pw.println(outLine);
	}

	public void close() throws IOException {
		IOUtils.closeQuietly(pw);
		IOUtils.closeQuietly(fw);
	}

}
