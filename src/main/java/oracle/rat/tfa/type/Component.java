/*
 * Plain holder filled through setters from either source; fields left unset stay null or false.
 * The getters return the stored lists and strings themselves, so a caller that changes the list
 * from getAlsocollects changes the component.
 */
package oracle.rat.tfa.type;

import java.util.List;
import java.util.Map;

/**
 * A component as components.xml describes it (name, type, config, subcomponents, the components
 * it also collects, scripts), or as a directory pattern names it (name, subcomponent regexes,
 * the file name pattern of its files).
 */
public class Component {

  private String componentName;
  private boolean collection;
  private boolean action;
  private String config;
  private List<String> subcomponents;
  private List<String> alsocollects;
  private List<CollectionScript> scripts;
  private Map<String, Integer> subCompRegex;
  private String filePattern;

  public String getComponentName() { return componentName; }
  public void setComponentName(String componentName) { this.componentName = componentName; }
  public void setCollection(boolean collection) { this.collection = collection; }
  public void setAction(boolean action) { this.action = action; }
  public void setConfig(String config) { this.config = config; }
  public void setSubcomponents(List<String> subcomponents) { this.subcomponents = subcomponents; }
  public List<String> getAlsocollects() { return alsocollects; }
  public void setAlsocollects(List<String> alsocollects) { this.alsocollects = alsocollects; }
  public void setScripts(List<CollectionScript> scripts) { this.scripts = scripts; }
  /**
   * The map is kept as given, not copied, like the lists.
   */
  public void setSubCompRegex(Map<String, Integer> subCompRegex) { this.subCompRegex = subCompRegex; }
  public String getFilePattern() { return filePattern; }
  public void setFilePattern(String filePattern) { this.filePattern = filePattern; }
}
