/*
 * Holds one mapping as set through setters; the components list is stored and returned as the same
 * object, so changes made through getComponents reach the mapping. Replacing GRID_HOME and
 * HOSTNAME is left to the caller, and dirPathPattern is returned as stored.
 */
package oracle.rat.tfa.type;

import java.util.List;

/**
 * A mapping of directory_patterns.xml: the directory path (a regular expression once GRID_HOME
 * and HOSTNAME are replaced), whether all its files are collected, and the components of its files.
 */
public class DirectoryPattern {

  private String dirPathPattern;
  private boolean collectAll;
  private List<Component> components;

  public String getDirPathPattern() { return dirPathPattern; }
  public void setDirPathPattern(String dirPathPattern) { this.dirPathPattern = dirPathPattern; }
  public void setCollectAll(boolean collectAll) { this.collectAll = collectAll; }
  public List<Component> getComponents() { return components; }
  public void setComponents(List<Component> components) { this.components = components; }
}
