/*
 * Writes a text file line by line: open a path, writeln each line, then close.
 */
package oracle.rat.tfa.tnt.util;

import java.io.IOException;

public interface TextFileWriter {

	public void open(String path) throws IOException;

	public void writeln(String outLine) throws IOException;

	public void close() throws IOException;
}
