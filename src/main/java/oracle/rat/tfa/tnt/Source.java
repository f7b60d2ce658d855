/*
 * Records where a record was read from: a file path, an entry name and an index, all fixed at
 * construction. toString joins the non-null parts into a bracketed line, while renderXML emits a
 * self-closing source element carrying only the non-empty values as escaped attributes.
 */
package oracle.rat.tfa.tnt;

import java.io.Serializable;

import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Contains the source from which a record has been read.
 */
public class Source implements Serializable {

  private String absoluteFilename;
  private String entryName;
  private String index;
  
  public Source(String absoluteFilename, String entryName, String index) {
    this.absoluteFilename = absoluteFilename;
    this.entryName = entryName;
    this.index = index;
  }
  
  public String getAbsoluteFilename() {
    return absoluteFilename;
  }
  
  public String getEntryName() {
    return entryName;
  }
  
  public String getIndex() {
    return index;
  }
  
  /**
   * With filename "/a.log", a null entry name and index "3" this yields "[Source: /a.log, 3]".
   */
  public String toString() {
    String result = "[Source";
    result += addDetail(':',absoluteFilename);
    result += addDetail(',',entryName);
    result += addDetail(',',index);
    result += "]";
    return result;
  }
  
  private String addDetail(char prefix, String s) {
    // Only null is dropped, so an empty value still contributes its separator, such as ", ".
    return s != null?prefix + " " + s:"";
  }
  
  public String renderXML() {
    StringBuffer sb = new StringBuffer();
    sb.append("<source");
    // Each attribute is written only when its value is non-empty, and it is XML-escaped for use
    // inside quotes.
    if (StringUtils.hasValue(absoluteFilename)) {
      sb.append(" filename=\""+StringEscapeUtils.escapeXml(absoluteFilename)+"\"");
    }
    if (StringUtils.hasValue(entryName)) {
      sb.append(" entryname=\""+StringEscapeUtils.escapeXml(entryName)+"\"");
    }
    if (StringUtils.hasValue(index)) {
      sb.append(" index=\""+StringEscapeUtils.escapeXml(index)+"\"");
    }
    sb.append("/>");
    return sb.toString();
  }
}
