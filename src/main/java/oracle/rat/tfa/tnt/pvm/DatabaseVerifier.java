/*
 * Static helpers that split pvmparams on commas and look up settings under the prefixes found
 * there. They throw IllegalStateException with a formatted message when a value is missing.
 */
package oracle.rat.tfa.tnt.pvm;

import java.text.MessageFormat;
import java.util.Properties;

import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Reads the pvmparams of the plug-ins that query a database: comma separated prefixes of the
 * settings, such as "db,query", where a last param "cache" asks for the batch cache instead.
 */
public class DatabaseVerifier
{
  public static final String ERROR_NO_PREFIX = "Error, pvmparams \"{0}\" has no value at position {1}.";

  public static boolean doesPvmparamEndInCache(String params)
  {
    // Commons-lang split treats adjacent commas as one and returns null for null input. So
    // "db,query, CACHE" gives true, and null or empty params give false.
    String[] array = org.apache.commons.lang.StringUtils.split(params, ",");
    return array != null && array.length > 0 && "cache".equalsIgnoreCase(array[array.length - 1].trim());
  }

  /**
   * @return the trimmed param at the position, counted from 0
   */
  public static String derivePrefixFromParams(String params, int position)
  {
    String[] array = org.apache.commons.lang.StringUtils.split(params, ",");
    // Empty entries between commas are not counted, so in "db,,query" position 1 is "query". An
    // entry of spaces only is counted but fails the value check. For "db, query", position 2
    // throws "Error, pvmparams "db, query" has no value at position 2."
    if (array == null || position >= array.length || !StringUtils.hasValue(array[position].trim()))
    {
      throw new IllegalStateException(MessageFormat.format(ERROR_NO_PREFIX, new Object[] { params, Integer.toString(position) }));
    }
    return array[position].trim();
  }

  /**
   * @param msgFormat the error when the property &lt;prefix&gt;.&lt;name&gt; has no value; {0} is its name
   */
  public static String assertThatPropertyIsDefined(String prefix, String name, Properties props, String msgFormat)
  {
    // With prefix "db" and name "url" the property is "db.url", and that name is what the message
    // shows when the value is missing. A value that is found is returned untrimmed.
    String property = prefix + "." + name;
    String value = props.getProperty(property);
    if (!StringUtils.hasValue(value))
    {
      throw new IllegalStateException(MessageFormat.format(msgFormat, new Object[] { property }));
    }
    return value;
  }
}
