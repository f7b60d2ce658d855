/*
 * Prepares a verifier by asking a database which people table is active, then rewriting the
 * verifier's pvmparams to point at the matching property set. prepare checks that pvmparams and
 * the configuration properties exist. Then, unless DatabaseVerifier.doesPvmparamEndInCache reports
 * true, it reads the query, peoplea and peopleb properties, runs the query through the SimpleDao
 * and requires exactly one row. Problems surface as IllegalStateException carrying the message
 * constants below.
 */
package oracle.rat.tfa.tnt.pvm;

import java.text.MessageFormat;
import java.util.List;

import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

public class PeopleSchemaChooser implements Preparer
{
  public static final String ERROR_NO_PVMPARAM = "Error, attribute-rule specified pvmpreparer of oracle.rat.tfa.tnt.pvm.PeopleSchemaChooser but did not supply value for pvmparams.  The value for pvmparams is the prefix within the configuration properties for the database connection and related query.";
  public static final String ERROR_NO_PROPS = "Error, attribute-rule specified pvmpreparer of oracle.rat.tfa.tnt.pvm.PeopleSchemaChooser but the configuration properties are null.  This is an internal error, contact support.";

  public static final String ERROR_NO_QUERY = "Error, could not find required configuration parameter: {0} which is used to specify the sql query for the oracle.rat.tfa.tnt.pvm.PeopleSchemaChooser.";
  public static final String ERROR_NO_PEOPLEA = "Error, could not find required configuration parameter: {0} which is used to specify the query property prefix for the oracle.rat.tfa.tnt.pvm.PeopleSchemaChooser if the active table is PEOPLEA.";
  public static final String ERROR_NO_PEOPLEB = "Error, could not find required configuration parameter: {0} which is used to specify the query property prefix for the oracle.rat.tfa.tnt.pvm.PeopleSchemaChooser if the active table is PEOPLEB.";

  /*
   * Params for MessageFormat:
   * 0. sql query
   */
  public static final String ERROR_RESULT_NOT1ROW = "Error, query {0} did not return 1 row, cannot determine active people table.";

  /*
   * Params for MessageFormat:
   * 0. sql query
   * 1. unknown returned value
   */
  public static final String ERROR_UNKNOWN_RESULT = "Error, query {0} returned value of {1}, oracle.rat.tfa.tnt.pvm.PeopleSchemaChooser does not know what to do with  values that are not \"PEOPLEA\" or \"PEOPLEB\".";

  private String databasePrefix;
  private String query;
  private String peoplea;
  private String peopleb;
  /**
   * Can be replaced through the package-private setter; prepare sets its DataSource each time it
   * queries.
   */
  private SimpleDao dao = new DefaultSimpleDao();

  public void prepare(Verifiable v) throws Exception
  {
    confirmStateOfPvmIsValid(v);

    // When this reports true, nothing is queried and pvmparams is left as it was.
    if (!DatabaseVerifier.doesPvmparamEndInCache(v.getPvmparams()))
    {
      loadInstanceVariables(v);
      // The DataSource comes from the configuration properties under the prefix derived from
      // pvmparams at index 0.
      dao.setDataSource(DatabaseUtils.getDataSource(v.getConfigurationProperties(), this.databasePrefix));
      List results = dao.getResults(this.query, new SimpleMapper());
      // Zero rows and several rows both abort preparation, since the active table would be
      // ambiguous.
      if (results.size() != 1)
      {
        MessageFormat format = new MessageFormat(ERROR_RESULT_NOT1ROW);
        throw new IllegalStateException(format.format(new String[]{this.query}));
      }
  
      // This mutates the verifier passed in, so anything that reads its pvmparams afterwards sees
      // the rewritten value.
      replacePvmParam(v, results);
    }
  }

  private void replacePvmParam(Verifiable v, List results)
  {
    Simple s = (Simple)results.get(0);
    // The row value is compared ignoring case. For example, prefix "db", peopleb property "pb" and
    // row value "PEOPLEB" give pvmparams "db,pb", and any other value throws.
    if ("peoplea".equalsIgnoreCase(s.getValue()))
      v.setPvmparams(this.databasePrefix + "," + this.peoplea);
    else if ("peopleb".equalsIgnoreCase(s.getValue()))
      v.setPvmparams(this.databasePrefix + "," + this.peopleb);
    else
    {
      MessageFormat format = new MessageFormat(ERROR_UNKNOWN_RESULT);
      throw new IllegalStateException(format.format(new String[]{this.query, s.getValue()}));
    }
  }

  void setSimpleDao(SimpleDao d)
  {
    this.dao = d;
  }

  SimpleDao getSimpleDao()
  {
    return this.dao;
  }

  private void loadInstanceVariables(Verifiable v)
  {
    this.databasePrefix = DatabaseVerifier.derivePrefixFromParams(v.getPvmparams(), 0);

    // The query and both table values are read under the prefix derived at index 1, and
    // assertThatPropertyIsDefined checks each one with its own error message.
    String queryPrefix = DatabaseVerifier.derivePrefixFromParams(v.getPvmparams(), 1);
    this.query = DatabaseVerifier.assertThatPropertyIsDefined(queryPrefix, "query", v.getConfigurationProperties(), ERROR_NO_QUERY);
    this.peoplea = DatabaseVerifier.assertThatPropertyIsDefined(queryPrefix, "peoplea", v.getConfigurationProperties(), ERROR_NO_PEOPLEA);
    this.peopleb = DatabaseVerifier.assertThatPropertyIsDefined(queryPrefix, "peopleb", v.getConfigurationProperties(), ERROR_NO_PEOPLEB);
  }

  private void confirmStateOfPvmIsValid(Verifiable v)
  {
    // Runs before anything parses pvmparams or reads properties, so a missing value fails here
    // with a specific message.
    if (!StringUtils.hasValue(v.getPvmparams()))
      throw new IllegalStateException(ERROR_NO_PVMPARAM);
    if (v.getConfigurationProperties() == null)
      throw new IllegalStateException(ERROR_NO_PROPS);
  }
}
