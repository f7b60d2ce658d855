/*
 * Holds one file type's settings and three lists of regular expressions, filled pattern by pattern
 * through the add methods, and decides whether a file belongs to the type. matches joins the three
 * kinds of check with AND and skips a kind whose list is empty, while a type with no patterns at
 * all never matches. Within one kind, any single pattern is enough. Name and directory patterns
 * must match the whole text, while a content pattern may match anywhere in the head text.
 */
package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.Output;

/**
 * A file type of file_types.xml. A file is of this type when its name matches one of the name
 * patterns, its directory one of the directory patterns and its first lines one of the content
 * patterns; a kind of pattern the type does not have is not checked. The date format reads the
 * times of the file's lines.
 */
public class FileType {

  private String name;
  private String inventoryAction;
  private String datePattern;
  private String category;
  private String component;
  private String alsoCollectFor;
  private boolean useDfOnly;
  private long keepHeaderLines;
  /**
   * The lists are final and only grow; nothing here removes or reorders patterns.
   */
  private final List<String> namePatterns = new ArrayList<String>();
  private final List<String> contentPatterns = new ArrayList<String>();
  private final List<String> dirPathPatterns = new ArrayList<String>();

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getInventoryAction() { return inventoryAction; }
  public void setInventoryAction(String inventoryAction) { this.inventoryAction = inventoryAction; }
  public String getDatePattern() { return datePattern; }
  public void setDatePattern(String datePattern) { this.datePattern = datePattern; }
  public void setCategory(String category) { this.category = category; }
  public String getComponent() { return component; }
  public void setComponent(String component) { this.component = component; }
  public void setAlsoCollectFor(String alsoCollectFor) { this.alsoCollectFor = alsoCollectFor; }
  public boolean isUseDfOnly() { return useDfOnly; }
  public void setUseDfOnly(boolean useDfOnly) { this.useDfOnly = useDfOnly; }
  public void setKeepHeaderLines(long keepHeaderLines) { this.keepHeaderLines = keepHeaderLines; }

  public void addNamePattern(String pattern) { namePatterns.add(pattern); }
  public void addContentPattern(String pattern) { contentPatterns.add(pattern); }
  public void addDirPathPattern(String pattern) { dirPathPatterns.add(pattern); }

  public int getNumberNamePatterns() {
    return namePatterns.size();
  }

  /**
   * Prints through Output.print one line per pattern, grouped by kind in the order the patterns
   * were added.
   */
  public void listPatterns() {
    for (String p : namePatterns) { Output.print("NAME_PATTERN: " + p); }
    for (String p : contentPatterns) { Output.print("CONTENTS_PATTERN: " + p); }
    for (String p : dirPathPatterns) { Output.print("DIRECTORY_PATTERN: " + p); }
  }

  /** Whether the file name matches a name pattern; a pattern that is no regular expression throws. */
  public boolean checkNamePatterns(String fileName) {
    return anyMatches(namePatterns, fileName, false);
  }

  /** Whether a file of that name, in that directory, whose first lines are head, is of this type. */
  public boolean matches(String fileName, String dirPath, String head) {
    // With name pattern ".*\.log" and no other patterns, "a.log" matches whatever its directory or
    // head; once a content pattern is added, the head must also contain a match.
    return (namePatterns.size() + contentPatterns.size() + dirPathPatterns.size() > 0)
        && (namePatterns.isEmpty() || checkNamePatterns(fileName))
        && (dirPathPatterns.isEmpty() || anyMatches(dirPathPatterns, dirPath, false))
        && (contentPatterns.isEmpty() || anyMatches(contentPatterns, head, true));
  }

  private static boolean anyMatches(List<String> patterns, String text, boolean find) {
    boolean found = false;
    for (String p : patterns) {
      // Each pattern is compiled on every call, and every pattern is tried even after a match, so
      // a pattern that is no regular expression throws PatternSyntaxException wherever it sits in
      // the list.
      Pattern pattern = Pattern.compile(p);
      found |= find ? pattern.matcher(text).find() : pattern.matcher(text).matches();
    }
    return found;
  }
}
