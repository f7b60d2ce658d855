/*
 * Holds a script's path and parameter list as set; the list is kept as given, not copied.
 */
package oracle.rat.tfa.type;

import java.util.List;

/** A script of a component in components.xml: its path and its parameters. */
public class CollectionScript {

  private String path;
  private List<String> parameters;

  public void setPath(String path) { this.path = path; }
  public void setParameters(List<String> parameters) { this.parameters = parameters; }
}
