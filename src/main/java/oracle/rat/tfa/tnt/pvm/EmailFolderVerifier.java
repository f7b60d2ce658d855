/*
 * Checks that the database holds exactly one matching email folder row for an LDAP entry. verify
 * parses pvmparams into a property prefix and an optional folder, resolves the folder against the
 * entry's attributes and cn, and reads the numeric orclobjectid. It then queries through the DAO
 * and records a failure when the row count is not one. These values live in fields that each
 * verify call overwrites, and the package-private getters return those of the last call.
 */
package oracle.rat.tfa.tnt.pvm;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.EntryRule;
import oracle.rat.tfa.tnt.ldap.Failure;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.Results;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Verifier;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * A verifier plugin which confirms that a given email-folder exists. 
 */
public class EmailFolderVerifier implements Verifiable
{
  public static final String ERROR_NO_PVMPARAM = "Error, attribute-rule specified pvm of oracle.rat.tfa.tnt.pvm.EmailFolderVerifier but did not supply value for pvmparams.  The value for pvmparams is the prefix within the configuration properties for the database connection and related folder.";

  public static final String DESCRIPTION = "Check email folder existence.";

  public static final String ERROR_INVALID_USERID = "Error, orclobjectid attribute must have value (cannot be null) and value must be positive integer.";

  /*
   * Params for MessageFormat:
   * 1. full-folder
   * 2. userid
   * 3. number of rows in result
   */
  public static final String ERROR_FOLDER_MISSING = "Email folder \"{0}\" missing for userid of \"{1}\", query returned {2} rows.";

  private String databasePropPrefix;
  /**
   * Replaced only when pvmparams contains a comma, so without one the folder from an earlier call,
   * or INBOX, is used.
   */
  private String rawFolder = "INBOX";
  private String cookedFolder;
  private long userId;
  private String fullFolder;

  /**
   * The same DAO instance gets a fresh DataSource on each verify call.
   */
  private EmailFolderDao dao = new DefaultEmailFolderDao();

  // configured properties
  private String pvmParams;
  private String pvmDesc;
  private Properties configProperties;

  public void setConfigurationProperties(Properties p)
  {
    this.configProperties = p;
  }

  public void setPvmparams(String s)
  {
    this.pvmParams = s;
  }

  public String getPvmparams()
  {
    return this.pvmParams;
  }

  public void setPvmdesc(String s)
  {
    this.pvmDesc = s;
  }

  public String getPvmdesc()
  {
    return this.pvmDesc;
  }

  public Properties getConfigurationProperties()
  {
    return this.configProperties;
  }

  void setDefaultEmailFolderDao(EmailFolderDao dao)
  {
    this.dao = dao;
  }

  public String getDescription()
  {
    // The extended description quotes pvmparams and the folder query text.
    if (!StringUtils.hasValue(this.pvmParams))
      return DESCRIPTION;
    else
      return "Check email folder using pvmparams \"" + this.pvmParams + "\", " + DefaultEmailFolderDao.QUERY_FOLDER;
  }

  String getFullFolderName()
  {
    return this.fullFolder;
  }

  public void verify(LDAPConnection[] conns, Entry e, Results r, RuleSet s, EntryRule er, AttributeRule ar, String eventName, Verifier v, Vector kids) throws Exception
  {
    confirmParameters(this.pvmParams);

    loadInstanceVariables(e);

    dao.setDataSource(DatabaseUtils.getDataSource(this.configProperties, this.databasePropPrefix));
    List results = dao.getFolderByUserId(this.fullFolder, this.userId);
    // Zero rows and duplicate rows both become a recorded failure rather than an exception.
    if (results.size() != 1)
    {
      addFailureToResults(ar, results.size(), r);
    }
  }

  private void addFailureToResults(AttributeRule ar, int size, Results r)
  {
    MessageFormat formatter = new MessageFormat(ERROR_FOLDER_MISSING);
    // The numbers are passed as strings so MessageFormat applies no locale grouping; for example,
    // folder "/jdoe/INBOX", userid 42 and 0 rows.
    String message = formatter.format(new String[]
    {
      this.fullFolder, Long.toString(this.userId), Integer.toString(size)
    });
    r.addFailure(new Failure(ar, "details", message));
  }

  private void confirmParameters(String pvmParams)
  {
    if (!StringUtils.hasValue(pvmParams))
      throw new IllegalStateException(ERROR_NO_PVMPARAM);
    // Example: "mail,Sent" sets prefix "mail" and folder "Sent", and the folder keeps its case. A
    // comma at index 0 falls to the else branch, which makes the whole string the prefix.
    if (pvmParams.indexOf(',') > 0)
    {
      String[] array = org.apache.commons.lang.StringUtils.split(pvmParams, ',');
      this.databasePropPrefix = array[0].toLowerCase();
      this.rawFolder = (array[1]);
    }
    else
    {
      this.databasePropPrefix = pvmParams.toLowerCase();
    }
  }

  private void loadInstanceVariables(Entry e)
  {
    this.cookedFolder = transformRawFolder(this.rawFolder, e);
    this.fullFolder = transformFullFolder(this.cookedFolder, e);
    try
    {
      Vector v = e.getAttributeValues("orclobjectid");
      // A missing attribute, an empty value list or a non-numeric value all end as
      // IllegalStateException.
      this.userId = Long.parseLong((String)v.get(0));
    }
    catch (Exception e2)
    {
      throw new IllegalStateException(ERROR_INVALID_USERID);
    }
  }

  static String transformRawFolder(String input, Entry e)
  {
    if (!StringUtils.hasValue(input))
      return "";
    else if (input.startsWith("${"))
    {
      // Strips the leading "${" and the final character, then takes the first value of the named
      // attribute. For example, "${uid}" reads uid, and an absent attribute gives "".
      String name = input.substring(2, input.length()-1);
      Vector v = e.getAttributeValues(name);
      if (v == null)
        return "";
      else
        return (String)v.get(0);
    }
    else
      return input;
  }

  static String transformFullFolder(String input, Entry e)
  {
    String base = (input==null?"":input);
    String cn = deriveRootFromCn(e);
    // Without a cn the root is "", which every string starts with, so the folder is returned
    // unchanged. With cn "JDoe" and folder "INBOX" the result is "/jdoe/INBOX", while "/jdoe/Sent"
    // or "/other" are kept as given.
    if (base.toLowerCase().startsWith(cn))
      return base;

    if (base.startsWith("/"))
      return base;
    else
      return cn + "/" + base;
  }

  private static String deriveRootFromCn(Entry e)
  {
    try
    {
      Vector v = e.getAttributeValues("cn");
      return "/" + ((String)v.get(0)).toLowerCase();
    }
    catch (Exception e2)
    {
      return "";
    }
  }

  long getUserID()
  {
    return this.userId;
  }

  String getFolder()
  {
    return this.cookedFolder;
  }

  String getDatabasePropertyPrefix()
  {
    return this.databasePropPrefix;
  }
}
