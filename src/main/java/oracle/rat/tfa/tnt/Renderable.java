package oracle.rat.tfa.tnt;

/**
 * A message of a report, rendered as text aligned on a label column, or as XML.
 */
public interface Renderable {

  /**
   * @param width width of the label column of the whole report
   */
  public String render(int width);

  /**
   * @return the width this message needs for its label, 0 if it has none
   */
  public int getLabelWidth();

  public String renderXML();
}
