/*
 * Writes lines into one named entry of a zip file: open, writeln each line, then close.
 */
package oracle.rat.tfa.tnt.util;

import java.io.IOException;

public interface iZipFileWriter {

	public void open(String fileName, String entryName) throws IOException;

	public void writeln(String line) throws IOException;

	public void close() throws IOException;
}
