package oracle.rat.tfa.singletons;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADirectoryManager;
import oracle.rat.tfa.type.DirectoryMappingType;

/**
 * The directories TFA watches, each with its database: the <db> of a diagnostic directory
 * .../diag/rdbms/<db>/<instance>/...
 */
public class DirectoryMappings {

  private static final DirectoryMappings instance = new DirectoryMappings();
  private static final Pattern DATABASE = Pattern.compile("/diag/rdbms/([^/]+)");

  public static DirectoryMappings getInstance() {
    return instance;
  }

  public Vector<DirectoryMappingType> getDirectories() {
    Vector<DirectoryMappingType> mappings = new Vector<DirectoryMappingType>();
    for (String dir : TFADirectoryManager.getDirectories()) {
      DirectoryMappingType mapping = new DirectoryMappingType();
      mapping.directory = dir;
      Matcher m = DATABASE.matcher(dir);
      mapping.database = m.find() ? m.group(1) : null;
      mappings.add(mapping);
    }
    return mappings;
  }
}
