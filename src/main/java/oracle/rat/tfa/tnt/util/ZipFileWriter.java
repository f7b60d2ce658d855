/*
 * Writes text lines into one entry of a new zip file; open must come before writeln, and close
 * finishes the entry and then the file.
 */
package oracle.rat.tfa.tnt.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileWriter implements iZipFileWriter {
	private ZipOutputStream out;

	public void open(String fileName, String entryName) throws IOException {
		out = new ZipOutputStream(new FileOutputStream(fileName));
		ZipEntry entry = new ZipEntry(entryName);
		out.putNextEntry(entry);
	}

	public void writeln(String line) throws IOException {
		// Appends the platform line separator and encodes with the default charset.
		byte[] bytes = (line+System.getProperty("line.separator")).getBytes();
		out.write(bytes, 0, bytes.length);
	}

	public void close() throws IOException {
		out.closeEntry();
		out.close();
	}

}
