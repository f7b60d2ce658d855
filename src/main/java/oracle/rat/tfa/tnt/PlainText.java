/*
 * Wraps one message as a Renderable with no label: label width is zero, render returns the text
 * whatever the width, and renderXML wraps it in a message element.
 */
package oracle.rat.tfa.tnt;

import java.io.Serializable;

import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Holds an unlabelled text message.
 */
public class PlainText implements Renderable, Serializable {

  private String text;

  public PlainText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public int getLabelWidth() {
    return 0;
  }

  public String render(int width) {
    return text;
  }

  public String renderXML() {
    StringBuffer sb = new StringBuffer();
    sb.append("<message>");
    StringUtils.renderElement("text", text, sb);
    sb.append("</message>");
    return sb.toString();
  }
}
