/*
 * Holds the entry rules in the order they were added and finds them by id. load builds the whole
 * set through MiscUtils.load from the digester rules and the rule set XML, and Verifier asks the
 * set for the rule each search names.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;

import oracle.rat.tfa.tnt.util.MiscUtils;

/**
 * The entry rules an entry is verified against, loaded from the rule set XML with the digester rules
 * (ruleset, its entry-rules and their attribute-rules).
 */
public class RuleSet
{
  private String revision, description;
  private ArrayList entryRules = new ArrayList();

  public static RuleSet load(String digesterRules, String rulesetXml) throws Exception
  {
    return (RuleSet) MiscUtils.load(digesterRules, rulesetXml);
  }

  /**
   * Ids are compared trimmed and ignoring case; null when none matches.
   */
  public EntryRule getEntryRule(String id)
  {
    for (int i = 0; i < entryRules.size(); i++)
    {
      EntryRule rule = (EntryRule) entryRules.get(i);
      // Both sides are trimmed and case is ignored, so "Person " finds "person"; the first match
      // wins, and a null id on either side throws here.
      if (rule.getId().trim().equalsIgnoreCase(id.trim()))
      {
        return rule;
      }
    }
    return null;
  }

  public void addEntryRule(EntryRule rule)
  {
    entryRules.add(rule);
  }

  public String getRevision()
  {
    return revision;
  }

  public void setRevision(String revision)
  {
    this.revision = revision;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }
}
