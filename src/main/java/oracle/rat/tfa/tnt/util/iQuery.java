/*
 * Declares query variants that differ only in how bind parameters are passed: as long values, as
 * string values or not at all; querySingleValue returns one string instead of mapped rows. Each
 * takes an operation description and a flag to keep the connection open.
 */
package oracle.rat.tfa.tnt.util;

import java.sql.Connection;
import java.util.List;

/** Runs a query on a connection and maps its rows; the connection is closed unless asked to stay open. */
public interface iQuery {

    List query(Connection conn, String sql, long[] params, String opDescription, iResultSetMapper mapper, boolean keepConnectionOpen);

    List query(Connection conn, String sql, String opDescription, iResultSetMapper mapper, boolean keepConnectionOpen);

    List query(Connection conn, String sql, String[] params, String opDescription, iResultSetMapper mapper, boolean keepConnectionOpen);

    String querySingleValue(Connection conn, String sql, String[] params, String opDescription, boolean keepConnectionOpen);
}
