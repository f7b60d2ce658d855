package oracle.rat.tfa.tnt;

import java.io.Serializable;

import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Holds a text message with a label, rendered as "label: text" with the label padded to the
 * report's label column.
 */
public class LabelledText implements Renderable, Serializable {

  private String label;
  private String text;

  public LabelledText(String label, String text) {
    this.label = label;
    this.text = text;
  }

  public String getLabel() {
    return label;
  }

  public String getText() {
    return text;
  }

  public int getLabelWidth() {
    return label == null ? 0 : label.length();
  }

  public String render(int width) {
    String shown = label == null ? "" : label;
    return org.apache.commons.lang.StringUtils.rightPad(shown, width) + (label == null ? "  " : ": ")
      + (text == null ? "" : text);
  }

  public String renderXML() {
    StringBuffer sb = new StringBuffer();
    sb.append("<message>");
    StringUtils.renderElement("label", label, sb);
    StringUtils.renderElement("text", text, sb);
    sb.append("</message>");
    return sb.toString();
  }
}
