/*
 * Holds one mail folder's name, message count, size and descriptive attributes, as filled in by
 * FolderResultSetMapper, and renders it as an XML element or an HTML table row. Both renderers
 * share hasRenderableValues and output nothing for folders it rejects; compareTo orders folders by
 * name so lists can be sorted.
 */
package oracle.rat.tfa.tnt.beehive;

import java.text.DecimalFormat;

import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;

public class Folder implements Comparable {

  private String folderName;
  private int messageCount;
  private double folderSize;
  private String source;
  private String visible;
  private String containerType;

  public Folder() {
    super();
  }

  public String getFolderName() {
    // Null reads as an empty string, so compareTo does not meet a null name.
    return folderName == null ? "" : folderName;
  }

  public void setFolderName(String folderName) {
    this.folderName = folderName;
  }

  public int getMessageCount() {
    return messageCount;
  }

  public void setMessageCount(int messageCount) {
    this.messageCount = messageCount;
  }

  public double getFolderSize() {
    return folderSize;
  }

  public void setFolderSize(double folderSize) {
    this.folderSize = folderSize;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getVisibility() {
    return visible;
  }

  public void setVisibility(String visible) {
    this.visible = visible;
  }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }


    /**
     * Groups thousands with commas, e.g. 1234567 becomes "1,234,567".
     */
    public String getMessageCountFormatted() {
    return new DecimalFormat("###,###,###").format(messageCount); 
  }

  /**
   * Rounds to at most two decimals and appends the literal " MB", e.g. 1536.5 becomes "1,536.5
   * MB"; the stored value is shown without any unit conversion.
   */
  public String getFolderSizeFormatted() {
    return new DecimalFormat("###,###,###.## MB").format(folderSize); 
  }

  public String renderXML() {
    StringBuffer sb = new StringBuffer();
    if (!hasRenderableValues()) {
        return sb.toString();
    }

    sb.append("<folder>");
    StringUtils.renderElement("name", folderName, sb);
    StringUtils.renderElement("message_count", getMessageCountFormatted(), sb);
    StringUtils.renderElement("folder_size", getFolderSizeFormatted(), sb);
    StringUtils.renderElement("source", source, sb);
    StringUtils.renderElement("visibility", visible, sb);
    StringUtils.renderElement("container_type", containerType, sb);
    sb.append("</folder>");
    return sb.toString();
  }


    /**
     * A folder renders only when its name is non-null and starts with "/" and it has a nonzero
     * message count or size; e.g. "/Inbox" with 0 messages and size 0.0 is skipped.
     */
    private boolean hasRenderableValues() {
        if (folderName == null) {
            return false;
        }
        if (!folderName.startsWith("/")) {
            return false;
        }
        if ((messageCount == 0) && (folderSize == 0.0)) {
            return false;
        }
        return true;
    }

    /**
     * Emits only name, count and size as three cells, escaping each with escapeXml.
     */
    public String renderHTML() {
        StringBuffer sb = new StringBuffer();
        if (!hasRenderableValues()) {
            return sb.toString();
        }
        sb.append("<tr>");
        renderTableElement(folderName, sb, "left");
        renderTableElement(getMessageCountFormatted(), sb, "right");
        renderTableElement(getFolderSizeFormatted(), sb, "right");
        sb.append("</tr>");
        return sb.toString();
    }

    private void renderTableElement(String value, StringBuffer sb, String alignment) {
        sb.append("<td align=\"" + alignment + "\" >");
        sb.append(StringEscapeUtils.escapeXml(value));
    sb.append("</td>");
  }

  public int compareTo(Object obj) {
    Folder folder = (Folder)obj;
    return getFolderName().compareTo(folder.getFolderName());
  }

}
