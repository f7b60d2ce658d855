/*
 * Describes one check failure as an ordered list of renderable items plus a severity level, and
 * renders it as text or XML. The description constructors seed the list with a "Verify" line
 * holding the rule description and a "Failure" line holding the failure description. The
 * AttributeRule form may add the attribute id and a result-code/value pair, and it takes its level
 * from the rule. getBaseFailure scans the list for the Failure label, and getFailCode cuts a code
 * prefix from that text.
 */
package oracle.rat.tfa.tnt.ldap;

import java.io.Serializable;
import java.util.ArrayList;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;

public class Failure implements Renderable, Serializable
{
  public static final String VERIFY_LABEL = "Verify";
  public static final String FAILURE_LABEL = "Failure";
  public static final String ATTRIBUTE_LABEL = "attribute";
  
  /**
   * Used when no level is passed. getLevelDescription turns it into text through AttributeRule.
   */
  private int level = 2;
  private ArrayList basicContent = new ArrayList();
  
  private void createInitialContent(String ruleDesc, String failDesc)
  {
    basicContent.add(new LabelledText(VERIFY_LABEL, ruleDesc));
    basicContent.add(new LabelledText(FAILURE_LABEL, failDesc));
  }
  
  public String getBaseFailure()
  {
    String result = "Unknown failure...";
    if (basicContent != null)
    {
      // The last Failure-labelled item wins. With none, the placeholder text is returned.
      for (int i = 0; i < basicContent.size(); i++)
      {
        if (basicContent.get(i) instanceof Renderable)
        {
          Renderable item = (Renderable) basicContent.get(i);
          if (item instanceof LabelledText)
          {
            String label = ((LabelledText)item).getLabel();
            String text = ((LabelledText)item).getText();
            if (label != null && text != null && label.equals(FAILURE_LABEL))
            {
              result = ((LabelledText)item).getText();
            }
          }
        }
      }
    }
    return result;
  }

  public Failure(String ruleDesc, String failDesc, int level)
  {
    createInitialContent(ruleDesc, failDesc);
    this.level = level;
  }

  public Failure(AttributeRule rule, String resultcode, String attrValue)
  {
    this(rule, resultcode, attrValue, false);
  }

  public Failure(AttributeRule rule, String resultcode, String attrValue, boolean ommitAttribute)
  {
    createInitialContent(rule.getRuleDescription(), rule.getFailDescription());
    
    if (!ommitAttribute)
    {
      basicContent.add(new LabelledText(ATTRIBUTE_LABEL, rule.getId()));
    }

    if ((resultcode != null) || (attrValue != null))
    {
      // The result code becomes the label, so a null code with a non-null value still adds an
      // item.
      basicContent.add(new LabelledText(resultcode, attrValue));
    }
 
    this.level = rule.getLevelAsInt();
  }
  
  public Failure(ArrayList items)
  {
    // The given list is assigned directly, without the Verify/Failure seed, so later additions go
    // into the caller's list.
    this.basicContent = items;
  }
  
  public void setAdditionalContent(ArrayList items)
  {
    this.basicContent.addAll(items);
  }

  public void setLevel(int level)
  {
    this.level = level;
  }

  public int getLevel()
  {
    return this.level;
  }
  
  public String getFailCode()
  {
    String result = "UNKNOWN";
    String base = this.getBaseFailure();
    if (base.toUpperCase().startsWith("FAIL-") ||
        base.toUpperCase().startsWith("INFO-") ||
        base.toUpperCase().startsWith("WARN-")) 
    {
      // Takes the first nine characters, so "FAIL-1234 bad" gives "FAIL-1234". Matching text
      // shorter than nine characters throws StringIndexOutOfBoundsException.
      result = base.substring(0, 9);
    }
    return result;
  }

  public String getLevelDescription()
  {
    return AttributeRule.deriveLevelDescription(level);
  }
  
  public String render(int maxWidth)
  {
    StringBuffer buff = new StringBuffer();

    if (this.basicContent != null)
    {
      for (int i = 0; i < basicContent.size(); i++)
      {
        Object o = basicContent.get(i);
        // Items that are not Renderable are skipped, and each rendered item is followed by a
        // newline.
        if (o != null && o instanceof Renderable)
        {
          Renderable item = (Renderable) basicContent.get(i);
          buff.append(item.render(maxWidth));
          buff.append(StringUtils.NEW_LINE);
        }
      }
    }

    return buff.toString();
  }

  public int getLabelWidth()
 	{
    return StringUtils.getWidestLabel(basicContent);
	}
  
  public ArrayList getMessages()
  {
  	return this.basicContent;
  }
  
  public String renderXML()
  {
    StringBuffer result = new StringBuffer();
    result.append("<group group=\"");
    // The base failure is XML-escaped for use as an attribute value, and the items are rendered by
    // MiscUtils.renderItems.
    result.append(StringEscapeUtils.escapeXml(getBaseFailure()));
    result.append("\" >");
    MiscUtils.renderItems(basicContent, null, result);
    result.append("</group>");
    return result.toString();
  }
}
