package oracle.rat.tfa.tnt;

import java.sql.Connection;
import java.util.Properties;

import oracle.rat.tfa.tnt.util.ConnectionFactory;
import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.NoDataFoundException;
import oracle.rat.tfa.tnt.util.StringUtils;
import oracle.rat.tfa.tnt.util.TooManyRowsException;
import oracle.rat.tfa.tnt.util.iConnectionFactory;
import oracle.rat.tfa.tnt.util.iQuery;

import org.apache.commons.cli.CommandLine;

/**
 * <p>
 * Parses a -u username argument, executing a query to retrieve the identifier
 * for this username.
 * </p>
 * <p>
 * Generates a parameter replacement value comprising of username alternatives of the
 * form (realname|identifier) where "realname" is derived by removing the domain from the
 * supplied -u username value.
 * </p>
 */
public class ParameterGenerator implements iParameterGenerator {

  /**
   * Messages are public so callers can match the exact text a failure carries.
   */
  public static final String ARGUMENT_CLASH = "Error: you have specified a parameter value using the -p option as well as a username value using the -u option.  You cannot use -p option at the same time as -u option.";
  public static final String CONFIG_NO_QUERY = "Error: configuration file is not set up for username query, missing or incorrect value for property: parameter.generator.query";
  public static final String CONFIG_NO_DB = "Error: configuration file is not set up for username query, missing or incorrect value for property: parameter.generator.database";
  public static final String USER_NO_VALUE = "Error: no value was returned for the user in the database, check username carefully or run search without -u option, use -p option instead";
  public static final String USER_QUERY_ERROR = "Error: database query for user failed, check username carefully or run search without -u option, use -p option instead. Exception: ";

  /**
   * Defaults used unless replaced through the same-package setters before generateParameter runs.
   */
  private iConnectionFactory connectionFactory = new ConnectionFactory();
  private iQuery dbQuery = new JdbcQuery();
  
  private Connection connection;

  /**
   * Delivers the configured connection factory.
   */
  iConnectionFactory getConnectionFactory() {
    return connectionFactory;
  }

  /**
   * Package-private so code in the same package can read or replace the query and connection
   * factory.
   */
  iQuery getJdbcQuery() {
    return dbQuery;
  }

  void setQuery(iQuery query) {
    this.dbQuery = query;
  }
  
  void setConnectionFactory(iConnectionFactory f) {
    this.connectionFactory = f;
  }

  /**
   * <p>
   * If a user name is suppled, this method executes a query to change the supplied
   * username into a delimited group of search alternatives comprising the user name and its
   * identifier.
   * </p>
   * <p>
   * Allows the use of command lines such as:
   * 
   * <pre>
   *   tnt.jsp -u someone
   * </pre>
   * 
   * <p>
   * Throws IllegalArgumentException or IllegalStateException runtime exceptions if the
   * generator cannot be invoked for any reason.
   * </p>
   * 
   * @param cmd
   *          Command line with parsed options, if any.
   * @param p
   *          Properties contained in the configuration file.
   * @return String text used to replace the legacy text.
   */
  public String generateParameter(final CommandLine cmd, final Properties p) {

    // Without -u, the -p value is returned unchanged and may be null.
    String result = null;

    String username = cmd.getOptionValue("u");
    String firstParameter = cmd.getOptionValue("p");
    
    if (StringUtils.hasValue(username)) {
      // Validation runs before any database access, so a -p/-u clash or a missing setting fails
      // without opening a connection.
      String query = validateOptions(p, firstParameter);
      // A username with no '@' gets the default domain appended, so the lookup always binds a name
      // with a domain.
      if (username.indexOf("@") == -1) {
        username = username+"@corp.example";
      }
      String identifier = queryPrimaryKey(p, query, new String[]{username});
      if (!StringUtils.hasValue(identifier)) { throw new IllegalArgumentException(
          USER_NO_VALUE); }
      // The real name is everything before the first '@', e.g. "someone" with identifier 42 gives
      // "(someone|42)".
      String name = username.substring(0,username.indexOf("@"));
      result = "("+name+"|"+identifier+")";
    } else {
      result = firstParameter;
    }
    return result;
  }

  /**
   * Executes a query to retrieve the primary key for the supplied user name.
   * 
   * @param p
   *          Properties contained in the configuration file.
   * @param query
   *          SQL to execute.
   * @param values
   *          Bind values, the user name.
   * 
   * @return String identifier.
   */
  private String queryPrimaryKey(final Properties p, final String query, final String[] values) {
    String result = null;
    try {
      // The connection settings are read from properties under the "parameter.generator.database"
      // prefix; the connection is kept in a field.
      connection = connectionFactory.getPooledConnection(p,"parameter.generator.database");
      result = dbQuery.querySingleValue(connection, query, values, "Lookup username", false);

    } catch (TooManyRowsException tme) {
      throw new IllegalArgumentException(USER_QUERY_ERROR + tme.getMessage());
    } catch (NoDataFoundException nde) {
      throw new IllegalArgumentException(USER_QUERY_ERROR + nde.getMessage());
    } catch (Exception e) {
      // Any other failure becomes an IllegalStateException holding only the original message.
      throw new IllegalStateException(e.getMessage());
    }
    return result;
  }

  /**
   * Checks that -p is not combined with -u and that the configuration holds the
   * username query and database settings.
   * 
   * @return The configured username query.
   */
  private String validateOptions(Properties p, String firstParameter) {
    // -p and -u cannot be combined.
    if (StringUtils.hasValue(firstParameter)) { throw new IllegalArgumentException(ARGUMENT_CLASH); }
    String query = (String) p.get("parameter.generator.query");
    if (!StringUtils.hasValue(query)) { throw new IllegalStateException(CONFIG_NO_QUERY); }
    // The database is treated as configured when its username property has a value.
    String dbUserName = (String) p.get("parameter.generator.database.username");
    if (!StringUtils.hasValue(dbUserName)) { throw new IllegalStateException(CONFIG_NO_DB); }
    return query;
  }
}
