/*
 * The constructor only parses the action's argument string into options; collect() does the work
 * in one pass. It derives the tag, zip name, time range, nodes and components, stores a Collection
 * record, streams every matching inventoried file into a zip in a hidden temporary directory, then
 * moves the zip into the tag directory and stores the result. The temporary directory is deleted
 * on every way out, and the thread's interrupt flag is checked after each buffer read.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.ComponentXMLReader;

/**
 * A diagnostic collection asked for by a startdiagcollection action. Its arguments are options:
 * -uid <collection id> (default the action's id), -tag <name>, -z <zip file name>, -node <host,...>,
 * -comp <component,...> (default all), -since <n>h|<n>d, -from <date>, -to <date> (dates
 * "yyyy-MM-dd HH:mm:ss" in double quotes, or "yyyy-MM-dd"), -user <requesting user>. The inventoried
 * files of the components, and of the components those also collect, that were modified since the
 * start of the time range are zipped in a temporary directory, and the zip is moved into the
 * repository directory named by the tag. The Collection record is stored when it starts and when
 * it ends. An interrupt (stopcollection) ends it and removes the temporary directory.
 */
public class DiagCollection {

  /**
   * Matches -name, optionally followed by a double-quoted value or a bare word not starting with
   * '-'. Example: -tag t1 -z "my file.zip" -comp gives tag=t1, z=my file.zip and comp with an
   * empty value.
   */
  private static final Pattern OPTION = Pattern.compile("-(\\w+)(?:\\s+(?:\"([^\"]*)\"|([^-\\s]\\S*)))?");

  private final Action action;
  private final Map<String, String> options = new HashMap<String, String>();
  private final String collectionId;

  public DiagCollection(Action action) {
    this.action = action;
    Matcher m = OPTION.matcher(action.getArgs() == null ? "" : action.getArgs());
    while (m.find()) {
      // A repeated option keeps its last value; an option with no value maps to the empty string.
      options.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : "");
    }
    collectionId = options.containsKey("uid") ? options.get("uid") : action.getActionId();
  }

  public String getCollectionId() {
    return collectionId;
  }

  /** Collects; false when it failed or was stopped. */
  public boolean collect() throws IOException, ParseException {
    long begin = System.currentTimeMillis();
    String host = new Host().getHostname().trim();
    String tag = options.containsKey("tag") ? options.get("tag")
        : "collection_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + "_node_" + host;
    String zipName = options.containsKey("z") ? options.get("z") : host + "." + tag + ".zip";
    Date from = null;
    Date to = options.containsKey("to") ? date(options.get("to")) : null;
    // -from takes precedence: -since is ignored when both are given.
    if (options.containsKey("from")) {
      from = date(options.get("from"));
    } else if (options.containsKey("since")) {
      String since = options.get("since");
      // The last character is the unit, 'd' for days and anything else hours. Example: since=3d
      // gives from = begin - 3*24*3600000 = begin - 259,200,000 ms; since=12h gives begin -
      // 43,200,000 ms. A one-character value leaves no number and parseLong throws.
      long n = Long.parseLong(since.substring(0, since.length() - 1));
      from = new Date(begin - n * (since.endsWith("d") ? 24 : 1) * 60 * 60 * 1000);
    }
    // The node list is only recorded in the Collection; files are taken from the local inventory
    // whatever it names.
    Set<String> nodes = new LinkedHashSet<String>(Arrays.asList(options.getOrDefault("node", host).split(",")));
    List<String> components = new ArrayList<String>();
    List<String> extraComponents = new ArrayList<String>();
    // Names are compared upper-case. Each alsocollects entry of a named component that was not
    // itself named goes to extraComponents, whose files are zipped but counted in extraSize, not
    // in files and size. Example: -comp a, where A also collects B, adds B as extra.
    if (options.containsKey("comp")) {
      components.addAll(Arrays.asList(options.get("comp").toUpperCase().split(",")));
      Vector<Component> known = new Vector<Component>();
      ComponentXMLReader.processXML(known);
      for (Component c : known) {
        if (components.contains(c.getComponentName().toUpperCase()) && c.getAlsocollects() != null) {
          for (String also : c.getAlsocollects()) {
            if (!components.contains(also.toUpperCase())) {
              extraComponents.add(also.toUpperCase());
            }
          }
        }
      }
    }
    // A collection counts as manual only when the metadata's text contains collectionType=manual.
    boolean manual = action.getMetadata() != null && action.getMetadata().toString().contains("collectionType=manual");

    File tagDir = new File(RepositoryManager.getInstance().getDirectory(), tag);
    // The leading dot hides the temporary directory, and the collection id keeps it apart from
    // other collections.
    File tempDir = new File(RepositoryManager.getInstance().getDirectory(), "." + collectionId);
    File zip = new File(tagDir, zipName);
    File log = new File(tagDir, "diagcollect_" + collectionId + ".log");
    tagDir.mkdirs();
    tempDir.mkdirs();
    Collection coll = new Collection(collectionId, Properties.tfaVersion, Properties.getTFABuildID(), manual,
        options.get("user"), action.getHost(), nodes, tagDir.getPath(), tempDir.getPath(), zip.getPath(),
        log.getPath(), components.isEmpty() ? "all" : components.toString(), from, to);
    // Stored before any file is read, so the collection is on record while it runs.
    coll.store();
    LogFile.writeLog("Collection " + collectionId + " started : " + zip);

    // Autoflush writes each println at once, so the log stays current even if the collection is
    // stopped.
    PrintWriter logOut = new PrintWriter(new FileOutputStream(log), true);
    int files = 0;
    long size = 0;
    long extraSize = 0;
    File tempZip = new File(tempDir, zipName);
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tempZip));
    try {
      logOut.println("Collection " + collectionId + " of " + coll.getComponentList() + " since " + from);
      byte[] buffer = new byte[65536];
      for (FileEntity file : DbManager.getInstance().getAllEntities(FileEntity.class).entities()) {
        String component = file.getComponent() == null ? "" : file.getComponent().toUpperCase();
        boolean extra = extraComponents.contains(component);
        // Without -comp every component is taken; with a start time, a file last modified before
        // it is skipped. The to date is only recorded in the Collection.
        if ((!components.isEmpty() && !components.contains(component) && !extra)
            || (from != null && file.getLastModified().before(from))) {
          continue;
        }
        File f = new File(file.getFileName());
        InputStream in;
        try {
          in = new FileInputStream(f);
        } catch (IOException e) {
          logOut.println("Cannot read " + f);
          continue;
        }
        try {
          // The entry name is the host name followed by the absolute path, e.g.
          // host1/u01/log/a.trc.
          out.putNextEntry(new ZipEntry(host + f.getAbsolutePath()));
          for (int n; (n = in.read(buffer)) > 0;) {
            // Checked after every 64 KB read; returning false here still runs the finally below,
            // which closes the streams and deletes the temporary directory with the partial zip,
            // while the Collection record keeps its start state.
            if (Thread.currentThread().isInterrupted()) {
              logOut.println("Collection " + collectionId + " stopped");
              LogFile.writeLog("Collection " + collectionId + " stopped");
              return false;
            }
            out.write(buffer, 0, n);
          }
          out.closeEntry();
        } finally {
          in.close();
        }
        logOut.println("Collected " + f);
        if (extra) {
          extraSize += f.length();
        } else {
          files++;
          size += f.length();
        }
      }
      // Closing writes the zip's central directory, so it must come before the move; the second
      // close in finally then has nothing left to do.
      out.close();
      // REPLACE_EXISTING lets a zip of the same name already in the tag directory be overwritten.
      Files.move(tempZip.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
      new ZipEntity(zip.getPath()).store();
      coll.setResult(files, size, extraSize, zip.length(), System.currentTimeMillis() - begin);
      coll.store();
      logOut.println("Collection " + collectionId + " complete : " + zip);
      LogFile.writeLog("Collection " + collectionId + " complete : " + zip);
      return true;
    } finally {
      out.close();
      logOut.close();
      // Runs on success, stop and exception alike; after a successful move only the emptied
      // directory is left to delete.
      FileUtils.deleteQuietly(tempDir);
    }
  }

  private static Date date(String text) throws ParseException {
    // A value containing ':' is parsed as date and time, any other as a date at local midnight;
    // parse reads from the start of the text and ignores anything after the match.
    return new SimpleDateFormat(text.contains(":") ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
  }
}
