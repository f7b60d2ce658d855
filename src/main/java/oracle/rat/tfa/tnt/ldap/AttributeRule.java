/*
 * Verifies one attribute of an LDAP entry and records the outcome in a shared Results. verify runs
 * the required check, then the pattern check, then the plug-in; each broken check adds its own
 * failure, and the test is counted once at the end under a name that grows with the plug-in's
 * description. Level names map to numbers through LEVELS, and DefaultTasksDao also builds its
 * counter column names from those numbers.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.pvm.Preparer;
import oracle.rat.tfa.tnt.pvm.Verifiable;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * A rule on one attribute of an entry, read from the rule set by the digester (attribute-rule). The
 * id names the attribute. The rule checks that the attribute is present when required, that each
 * value matches the pattern (whole value, ignoring case), and runs its pvm plug-in, after the
 * optional pvmpreparer has prepared it. Each broken check adds a Failure at the rule's level.
 */
public class AttributeRule
{
  /**
   * Level names by number, in the order the run counters are kept.
   */
  private static final String[] LEVELS = { "fatal", "abort", "severe", "error", "governance", "consistency",
      "warning", "info", "unknown" };

  /**
   * The level of a missing or unknown level name.
   */
  public static final int DEFAULT_LEVEL = 7;

  /**
   * level keeps the name as read; it is turned into a number only when asked, so an unknown name
   * falls back to DEFAULT_LEVEL at that point.
   */
  private String id, description, failDescription, level, pattern;
  private String pvm, pvmParams, pvmDesc, pvmPreparer;
  /**
   * Off unless set, so by default a missing attribute is no failure.
   */
  private boolean required = false;

  /**
   * Gives the number of a level name, ignoring case; a missing or unknown name gives DEFAULT_LEVEL.
   */
  public static int deriveLevel(String level)
  {
    // A null name fails the loop condition at once and falls through to DEFAULT_LEVEL; " Error "
    // trims to a match at index 3, while "bogus" matches nothing and gives 7, info.
    for (int i = 0; level != null && i < LEVELS.length; i++)
    {
      if (LEVELS[i].equalsIgnoreCase(level.trim()))
      {
        return i;
      }
    }
    return DEFAULT_LEVEL;
  }

  /**
   * Gives the name of a level number; a number out of range is "unknown".
   */
  public static String deriveLevelDescription(int level)
  {
    // Example: 3 gives "error"; 8, 9 and -1 all give "unknown". DefaultTasksDao takes the names of
    // 0 to 8 as column prefixes.
    return level >= 0 && level < LEVELS.length ? LEVELS[level] : "unknown";
  }

  /**
   * A missing required attribute adds one failure carrying the DN; each value that fails the
   * pattern adds one failure carrying that value.
   */
  public void verify(LDAPConnection[] connections, LDAPEntry entry, Results results, RuleSet ruleSet,
      EntryRule entryRule, String testPrefix, Properties properties, Verifier verifier)
  {
    String test = testPrefix + ", attribute-rule: " + id;
    Vector values = entry.getAttributeValues(id);

    // A null vector and an empty vector both count as absent.
    if (required && (values == null || values.size() == 0))
    {
      results.addFailure(new Failure(this, "dn", entry.getDN()));
    }
    // With no values the pattern check is skipped, so an absent optional attribute never fails it.
    if (StringUtils.hasValue(pattern) && values != null)
    {
      // Compiled on each call, and matches() needs the whole value to fit: "a.*" accepts "Abc" but
      // not "bAc".
      Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
      for (int i = 0; i < values.size(); i++)
      {
        if (!p.matcher((String) values.get(i)).matches())
        {
          results.addFailure(new Failure(this, "value", (String) values.get(i)));
        }
      }
    }
    if (StringUtils.hasValue(pvm))
    {
      // The returned name includes the plug-in's description, or its class name on error, and that
      // name is what gets counted.
      test = runPvm(connections, entry, results, ruleSet, entryRule, test, properties, verifier);
    }
    // Counted once per entry, however many failures were added.
    results.incrementTestCount(new PlainText(test));
  }

  /**
   * A fresh plug-in per entry, so that a preparer's change to pvmparams holds for this entry only. A
   * plug-in that cannot be made or that throws gives an abort level failure naming the exception.
   */
  private String runPvm(LDAPConnection[] connections, LDAPEntry entry, Results results, RuleSet ruleSet,
      EntryRule entryRule, String test, Properties properties, Verifier verifier)
  {
    try
    {
      // Loaded by trimmed class name through a no-argument constructor; any reflection error falls
      // into the catch below like an error from verify.
      Verifiable plugin = (Verifiable) Class.forName(pvm.trim()).getDeclaredConstructor().newInstance();
      plugin.setPvmparams(pvmParams);
      plugin.setPvmdesc(pvmDesc);
      plugin.setConfigurationProperties(properties);
      // The preparer runs after params, description and settings are set, so it can change them
      // before verify.
      if (StringUtils.hasValue(pvmPreparer))
      {
        ((Preparer) Class.forName(pvmPreparer.trim()).getDeclaredConstructor().newInstance()).prepare(plugin);
      }
      plugin.verify(connections, entry, results, ruleSet, entryRule, this, test, verifier, new Vector());
      return test + ", " + plugin.getDescription();
    }
    catch (Exception e)
    {
      Failure f = new Failure(this, "exception", e.toString());
      // Level 1 is "abort" in LEVELS, whatever level the rule itself has.
      f.setLevel(1);
      results.addFailure(f);
      // When the plug-in could not run, its class name stands in the test name.
      return test + ", " + pvm;
    }
  }

  /**
   * Resolved from the stored name on every call.
   */
  public int getLevelAsInt()
  {
    return deriveLevel(level);
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getRuleDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getFailDescription()
  {
    return failDescription;
  }

  public void setFaildescription(String failDescription)
  {
    this.failDescription = failDescription;
  }

  public void setLevel(String level)
  {
    this.level = level;
  }

  public void setRequired(boolean required)
  {
    this.required = required;
  }

  public void setPattern(String pattern)
  {
    this.pattern = pattern;
  }

  public void setPvm(String pvm)
  {
    this.pvm = pvm;
  }

  public void setPvmparams(String pvmParams)
  {
    this.pvmParams = pvmParams;
  }

  public void setPvmdesc(String pvmDesc)
  {
    this.pvmDesc = pvmDesc;
  }

  public void setPvmpreparer(String pvmPreparer)
  {
    this.pvmPreparer = pvmPreparer;
  }
}
