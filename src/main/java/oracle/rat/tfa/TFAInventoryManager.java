/*
 * Run once per Action, usually on its own thread. Under a class-wide lock it marks this host's
 * InventoryRun RUNNING, loads the file-type and directory-pattern rules, and reads components from
 * TFADirectoryManager's dump. It then walks every watched directory recursively, storing a
 * FileEntity and writing an XML line per file. Afterwards it replaces the inventory XML and
 * deletes stored files not seen in this run. The run's final status is stored whether the walk
 * succeeded, failed or was interrupted.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.type.DirectoryPattern;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.DirectoryPatternXMLReader;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;

/**
 * Inventories the files of the directories TFA knows, as the given action asks: each file gets
 * the first file type that matches it and a component (from a matching directory pattern, else
 * its file type, else its directory's line in the directories file), is stored as a FileEntity
 * and listed in the inventory XML file. The InventoryRun of this host goes RUNNING, then
 * COMPLETE or FAILED. One inventory runs at a time.
 */
public class TFAInventoryManager implements Runnable {

  /**
   * Static, so inventories started from separate instances run one after another.
   */
  private static final Object lock = new Object();
  /**
   * Only this many leading bytes of each file are offered to the file-type matchers.
   */
  private static final int HEAD_BYTES = 4096;

  private final Action action;
  private final Vector<FileType> fileTypes = new Vector<FileType>();
  private final Vector<DirectoryPattern> directoryPatterns = new Vector<DirectoryPattern>();
  private final Map<String, String> directoryComponents = new HashMap<String, String>();
  private String host;

  public TFAInventoryManager(Action action) {
    this.action = action;
  }

  public void run() {
    synchronized (lock) {
      host = new Host().getHostname().trim();
      PrimaryIndex<String, InventoryRun> runs = DbManager.getInstance().getEntityStore()
          .getPrimaryIndex(String.class, InventoryRun.class);
      // Each host has one InventoryRun record, keyed by host name, which is reused across runs.
      InventoryRun run = runs.get(host);
      if (run == null) {
        run = new InventoryRun(host);
      }
      run.setStatus("RUNNING");
      // Stored before the walk, so RUNNING is visible while the inventory is in progress.
      run.store();
      LogFile.writeLog("Inventory started for " + action.getName() + " requested by " + action.getHost());
      try {
        int count = inventory();
        run.setStatus("COMPLETE");
        LogFile.writeLog("Inventory complete : " + count + " files");
      } catch (InterruptedException e) {
        run.setStatusFailed("INTERRUPTED");
        LogFile.writeLog("Inventory interrupted");
      } catch (Exception e) {
        run.setStatusFailed(e.toString());
        LogFile.writeLog("Inventory failed : " + e);
      }
      // The final store happens after either outcome, so a run never stays RUNNING unless the
      // thread dies before this line.
      run.store();
    }
  }

  private int inventory() throws IOException, InterruptedException {
    FileTypePatternXMLReader.processXML(fileTypes, Properties.fileTypesXml);
    DirectoryPatternXMLReader.processXML(directoryPatterns);
    StringWriter dirs = new StringWriter();
    TFADirectoryManager.dumpDirectories(new PrintWriter(dirs));
    // Splitting at the last bar keeps each directory whole. For example, "/u01/diag|asm" maps
    // "/u01/diag" to "asm". A bar at index 0 or a blank line is skipped.
    for (String line : dirs.toString().split("\\r?\\n")) {
      int bar = line.lastIndexOf('|');
      if (bar > 0) {
        directoryComponents.put(line.substring(0, bar), line.substring(bar + 1).trim());
      }
    }

    File xml = new File(Properties.inventoryXMLFile);
    // The XML is written to a .part file and moved over the real file only after the whole walk
    // finishes. If the walk throws, the previous inventory file stays in place.
    File partXml = new File(xml.getPath() + ".part");
    PrintWriter out = new PrintWriter(partXml, "UTF-8");
    out.println("<inventory host=\"" + StringEscapeUtils.escapeXml(host) + "\">");
    Set<String> seen = new HashSet<String>();
    try {
      for (String dir : TFADirectoryManager.getDirectories()) {
        // The component comes from the dump's key, which is the directory exactly as stored in
        // TFADirectoryManager.
        walk(new File(dir), directoryComponents.get(dir), seen, out);
      }
      out.println("</inventory>");
    } finally {
      out.close();
    }
    Files.move(partXml.toPath(), xml.toPath(), StandardCopyOption.REPLACE_EXISTING);

    PrimaryIndex<String, FileEntity> files = DbManager.getInstance().getEntityStore()
        .getPrimaryIndex(String.class, FileEntity.class);
    // Any stored FileEntity whose name was not walked in this run is deleted, so the store mirrors
    // the last walk.
    for (FileEntity file : files.entities()) {
      if (!seen.contains(file.getFileName())) {
        files.delete(file.getFileName());
      }
    }
    // The count is of distinct absolute paths, so a file reached through two watched directories
    // counts once.
    return seen.size();
  }

  private void walk(File dir, String dirComponent, Set<String> seen, PrintWriter out)
      throws InterruptedException {
    // listFiles gives null for a path that cannot be read or is not a directory; that subtree is
    // skipped with a trace.
    File[] entries = dir.listFiles();
    if (entries == null) {
      Output.printTrace("Inventory : cannot read directory " + dir, 2);
      return;
    }
    for (File f : entries) {
      // Checked before each entry, so an interrupt ends a long walk promptly without clearing the
      // thread's interrupt flag.
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
      // Symlinked directories are not followed, which keeps the walk from looping. A symlink to a
      // file still passes isFile and is inventoried.
      if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
        walk(f, dirComponent, seen, out);
      } else if (f.isFile()) {
        String path = f.getAbsolutePath();
        FileType type = typeOf(f);
        String component = componentOf(f);
        // A component from a directory pattern wins. Otherwise the file type's component is used,
        // then the watched directory's component, which may be null.
        if (component == null) {
          component = type != null && type.getComponent() != null ? type.getComponent() : dirComponent;
        }
        FileEntity entity = new FileEntity(path, host, type == null ? "UNKNOWN" : type.getName(), component,
            f.length(), new Date(f.lastModified()));
        entity.store();
        seen.add(path);
        // Null components are written as an empty element, and the time is in epoch milliseconds.
        out.println("<file><file_name>" + StringEscapeUtils.escapeXml(path) + "</file_name><file_type>"
            + StringEscapeUtils.escapeXml(entity.getFileType()) + "</file_type><component>"
            + StringEscapeUtils.escapeXml(component == null ? "" : component) + "</component><size>"
            + entity.getSize() + "</size><last_modified>" + entity.getLastModified().getTime()
            + "</last_modified></file>");
        Output.printTrace("Inventoried " + path + " as " + entity.getFileType() + " of " + component, 4);
      }
    }
  }

  private FileType typeOf(File f) {
    String text = "";
    try (FileInputStream in = new FileInputStream(f)) {
      byte[] head = new byte[HEAD_BYTES];
      // readNBytes returns fewer bytes for a short file. ISO-8859-1 maps each byte to one
      // character, so binary content never fails to decode.
      text = new String(head, 0, in.readNBytes(head, 0, HEAD_BYTES), "ISO-8859-1");
    } catch (IOException e) {
      // An unreadable file keeps empty text but can still match on its name and directory.
      Output.printTrace("Inventory : cannot read " + f, 2);
    }
    // The first matching type in the order the XML listed them wins, and null means UNKNOWN.
    for (FileType type : fileTypes) {
      if (type.matches(f.getName(), f.getParent(), text)) {
        return type;
      }
    }
    return null;
  }

  private String componentOf(File f) {
    for (DirectoryPattern pattern : directoryPatterns) {
      // String.matches must match the whole parent path, not just a part of it.
      if (pattern.getComponents() != null && f.getParent().matches(pattern.getDirPathPattern())) {
        for (Component c : pattern.getComponents()) {
          // A component with no file pattern takes every file in a matching directory.
          if (c.getFilePattern() == null || f.getName().matches(c.getFilePattern())) {
            return c.getComponentName();
          }
        }
      }
    }
    return null;
  }

  /** Lists the inventoried files of this host. */
  public static void printInventory(PrintWriter out) {
    for (FileEntity file : DbManager.getInstance().getAllEntities(FileEntity.class).entities()) {
      file.printFileDetails(out, "local");
    }
  }

  /**
   * args is ignored, so the output is the same as printInventory's.
   */
  public static void printInvFilesForMerge(PrintWriter out, String args) {
    printInventory(out);
  }
}
