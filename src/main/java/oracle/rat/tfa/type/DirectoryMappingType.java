/*
 * Both fields are public and written directly; either may be null.
 */
package oracle.rat.tfa.type;

/** A directory TFA watches, and the database whose files it holds (null for none). */
public class DirectoryMappingType {

  public String directory;
  public String database;
}
