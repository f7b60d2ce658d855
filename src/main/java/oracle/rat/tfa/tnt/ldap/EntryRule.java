/*
 * Holds the configuration of one entry rule. This covers which attributes to read, ignore, leave
 * out of comparison or leave out of descriptions, prefixes for failure text, an optional
 * comparable-value provider class name with its params, and a list of AttributeRules. The setters
 * store raw strings, and DefaultEntryProvider later splits the comma-separated ones. Setting the
 * ignore attribute patterns also compiles each comma-separated piece into a case-insensitive
 * regex, keeping the raw string beside the compiled list.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.rat.tfa.tnt.util.StringUtils;

public class EntryRule
{
  private String id, desc;
  private boolean checkConsistency = false;
  private ArrayList attributeRules = new ArrayList();
  /**
   * Defaults to "*", so a rule with no list set reads all attributes.
   */
  private String attributeList = "*";
  private String ignoreAttributes, noCompareAttributes, noDescribeAttributes;
  private String failPrefix, missingBasePrefix, comparableValueProvider, comparableValueParams;
  private String ignoreAttributePatterns;
  /**
   * Holds compiled Pattern objects and is replaced on every setIgnoreattributepatterns call.
   */
  private ArrayList ignorePatterns = new ArrayList();
  
  Logger log = Logger.getLogger("oracle.rat.tfa.tnt.ldap.EntryRule");

  public EntryRule()
  {
  }
  
  public ArrayList getIgnorePatterns()
  {
    return ignorePatterns;
  }
  
  public String getIgnoreattributepatterns()
  {
    return this.ignoreAttributePatterns;
  }

  public void setIgnoreattributepatterns(String theValue)
  {
    this.ignoreAttributePatterns = theValue;
    // A fresh list replaces any earlier patterns, so calling the setter twice keeps only the
    // latest value's patterns.
    ignorePatterns = new ArrayList();
    if (StringUtils.hasValue(theValue))
    {
      String[] patterns = org.apache.commons.lang.StringUtils.split(theValue, ",");
      addEachPattern(patterns);
    }
  }
  
  private void addEachPattern(String[] patterns)
  {
    for (int i = 0; i < patterns.length; i++)
    {
      // A bad pattern is logged and skipped while the rest still compile, so "cn,[" keeps only the
      // cn pattern.
      try {
        ignorePatterns.add(Pattern.compile(patterns[i], Pattern.CASE_INSENSITIVE));
      } catch (PatternSyntaxException pse)
      {
        log.warning("Entry rule: "+ id + " unable to add ignoreattributepattern: "+ patterns[i] +
          " due to PatternSyntaxException: "+ pse.getMessage());
      }
    }
  }
  
  public String getFailureDescription()
  {
    String result = desc;
    // With prefix "FAIL-01" and description "x" the result is "FAIL-01 x". Without a prefix it is
    // the bare description, which may be null.
    if (failPrefix != null)
    {
      result = failPrefix +" "+ desc;
    }
    return result;
  }

  public EntryRule(String attributeList)
  {
    this.setAttributelist(attributeList);
  }

  /*
   * Restricts the attribute list to a comma separated list of attributes; if that list is
   * empty or a single comma, the default of * (everything) is used.
   */
  public void setAttributelist(String theList)
  {
    if (theList == null ||"".equals(theList.trim()) || ",".equals(theList.trim()))
    {
      this.attributeList = "*";
    }
    else
    {
      this.attributeList = theList.trim();
    }
  }

  public void setNocompareattributes(String theList)
  {
    // Requires a non-null list, since trim() throws NullPointerException on null; the two setters
    // below behave the same way.
    this.noCompareAttributes = theList.trim();
  }

  public void setNodescribeattributes(String theList)
  {
    this.noDescribeAttributes = theList.trim();
  }
  
  public void setIgnoreattributes(String theList)
  {
    this.ignoreAttributes = theList.trim();
  }

  public String getAttributelist()
  {
    return this.attributeList;
  }
  
  public String getIgnoreattributes()
  {
    return ignoreAttributes;
  }

  public String getNocompareattributes()
  {
    return noCompareAttributes;
  }

  public String getNodescribeattributes()
  {
    return noDescribeAttributes;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public void setDescription(String desc)
  {
    this.desc = desc;
  }

  public void setCheckconsistency(boolean checkConsistency)
  {
    this.checkConsistency = checkConsistency;
  }

  public String getId()
  {
    return this.id;
  }
  public String getDescription()
  {
    return this.desc;
  }

  public boolean getCheckconsistency()
  {
    return this.checkConsistency;
  }

  public ArrayList getAttributeRules()
  {
    return attributeRules;
  }

  public void addRule(AttributeRule rule)
  {
    attributeRules.add(rule);
  }

  public AttributeRule getRule(String id)
  {
    for (int i = 0; i < this.attributeRules.size(); i++)
    {
      AttributeRule rule = (AttributeRule)attributeRules.get(i);
      // The match ignores case and surrounding spaces, and the first matching rule wins. A null id
      // argument throws.
      if (rule.getId().trim().equalsIgnoreCase(id.trim()))
      {
        return rule;
      }
    }
    return null;
  }

  public void setFailprefix(String prefix)
  {
    this.failPrefix = prefix;
  }

  public String getFailprefix()
  {
    // Returns "" instead of null, whereas getFailureDescription tests the raw field.
    String result = failPrefix == null ? "" : failPrefix;
    return result;
  }
  
  public void setMissingbaseprefix(String prefix)
  {
    this.missingBasePrefix = prefix;
  }
  
  public String getMissingbaseprefix()
  {
    return this.missingBasePrefix;
  }

  public void setComparablevalueprovider(String providerClassName)
  {
    this.comparableValueProvider = providerClassName;
  }

  public String getComparablevalueprovider()
  {
    return this.comparableValueProvider;
  }

  public void setComparablevalueparams(String params)
  {
    this.comparableValueParams = params;
  }

  public String getComparablevalueparams()
  {
    return this.comparableValueParams;
  }
}
