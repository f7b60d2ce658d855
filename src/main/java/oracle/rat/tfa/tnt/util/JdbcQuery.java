/*
 * Runs SQL through JDBC and turns the rows into lists or string arrays. The query overloads bind
 * long or string parameters, or none, and hand each row with its zero-based index to an
 * iResultSetMapper, collecting what it returns. queryMultipleValues and querySingleValue instead
 * require exactly one row and return its columns as strings. Any SQLException is rethrown as an
 * unchecked RuntimeSQLException that names the operation. The result set and statement are always
 * closed in finally, and so is the connection unless keepConnectionOpen is true, so a caller
 * reusing one connection across several calls must pass true.
 */
package oracle.rat.tfa.tnt.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

/**
 * This class facilitates JDBC querying, with the option of closing the Connection used, Statement or otherwise.
 */
public class JdbcQuery implements iQuery {

    @Override
    public List query(Connection conn, String sql, long[] params, final String opDescription, final iResultSetMapper mapper, final boolean keepConnectionOpen) {
        PreparedStatement statement = null;
        ResultSet rs = null;
        // Returned empty, not null, when the query matches no rows.
        List result = new ArrayList();

        try {
            statement = conn.prepareStatement(sql);
            bindAll(params, statement);
            rs = statement.executeQuery();
            int rowNum = 0;
            while (rs.next()) {
                // rowNum is incremented after each call, so the mapper sees 0 for the first row,
                // then 1, 2 and so on.
                result.add(mapper.mapRow(rs, rowNum++));
            }
        } catch (SQLException sqle) {
            throwRuntimeException(opDescription, sqle);
        } finally {
            // Runs on success and on failure, so resources are released even while the wrapped
            // exception propagates.
            closeAllQuietly(conn, statement, rs, keepConnectionOpen);
        }
        return result;
    }

    @Override
    public List query(Connection conn, String sql, String opDescription, final iResultSetMapper mapper, final boolean keepConnectionOpen) {
        Statement statement = null;
        ResultSet rs = null;
        List result = new ArrayList();

        try {
            // A plain Statement executes the SQL text as given, with no parameter binding.
            statement = conn.createStatement();
            rs = statement.executeQuery(sql);
            int rowNum = 0;
            while (rs.next()) {
                result.add(mapper.mapRow(rs, rowNum++));
            }
        } catch (SQLException sqle) {
            throwRuntimeException(opDescription, sqle);
        } finally {
            // The Statement overload of closeAllQuietly is chosen because statement is declared as
            // Statement here.
            closeAllQuietly(conn, statement, rs, keepConnectionOpen);
        }
        return result;
    }

    @Override
    public List query(Connection conn, String sql, String[] params, final String opDescription, final iResultSetMapper mapper, final boolean keepConnectionOpen) {
        PreparedStatement statement = null;
        ResultSet rs = null;
        List result = new ArrayList();

        try {
            statement = conn.prepareStatement(sql);
            // Binds every parameter as a string, leaving any conversion to the driver.
            bindAll(params, statement);
            rs = statement.executeQuery();
            int rowNum = 0;
            while (rs.next()) {
                result.add(mapper.mapRow(rs, rowNum++));
            }
        } catch (SQLException sqle) {
            throwRuntimeException(opDescription, sqle);
        } finally {
            closeAllQuietly(conn, statement, rs, keepConnectionOpen);
        }
        return result;
    }

    /**
     * Always throws.
     * @throws RuntimeSQLException
     */
    private List throwRuntimeException(String opDescription, SQLException sqle) {
        // Keeps sqle as the cause and puts the driver message beside the caller's description.
        throw new RuntimeSQLException("Database error (" + sqle.getMessage() + ") occurred when querying: " + opDescription, sqle);
    }

    public String querySingleValue(Connection conn, String sql, String[] params, final String opDescription) {
        // Passes false, so the connection is closed afterwards; returns the first column of the
        // single row.
        return queryMultipleValues(conn, sql, params, opDescription, false)[0];
    }

    public String querySingleValue(Connection conn, String sql, String[] params, final String opDescription, final boolean keepConnectionOpen) {
        return queryMultipleValues(conn, sql, params, opDescription, keepConnectionOpen)[0];
    }

    /**
     * The sql parameter receives opDescription from queryMultipleValues, so both messages name the
     * operation rather than the SQL text. At most two rows are read: the first fills values, and a
     * second one raises TooManyRowsException.
     */
    private String[] findValues(String sql, ResultSet rs) throws SQLException {
        int columnCount = rs.getMetaData().getColumnCount();
        String[] values = new String[columnCount];

        if (rs.next()) {
            for (int i=0; i < columnCount; i += 1) {
                // JDBC columns are 1-based while the array is 0-based, so with three columns
                // values[0..2] come from getString(1..3).
                values[i] = rs.getString(i+1);
            }
        }
        else {
                throw new NoDataFoundException("No rows returned from database when querying: " + sql);
        }

        if (rs.next()) {
                throw new TooManyRowsException("More than one row was returned from database when querying: " + sql);
        }

        return values;
    }

    private void bindAll(String[] params, PreparedStatement statement) throws SQLException {
        // Parameter i binds to placeholder i+1, so params must not be null and should match the
        // placeholder count.
        for (int i=0; i < params.length; i += 1) {
            statement.setString(i+1, params[i]);
        }
    }

    private void bindAll(long[] params, PreparedStatement statement) throws SQLException {
        for (int i = 0; i < params.length; i += 1) {
            // Same positional rule as the string version, binding each value with setLong.
            statement.setLong(i + 1, params[i]);
        }
    }

    public String[] queryMultipleValues(Connection conn, String sql, String[] params, final String opDescription) {
        //default is to close connection
        return queryMultipleValues(conn, sql, params, opDescription, false);
    }

    /**
     * values is returned null only if no exception occurs and findValues returns, which it never
     * does with null, so callers get an array sized to the column count.
     */
    public String[] queryMultipleValues(Connection conn, String sql, String[] params, final String opDescription, final boolean keepConnectionOpen) {
        PreparedStatement statement = null;
        ResultSet rs = null;
        String[] values = null;

        try {
            statement = conn.prepareStatement(sql);
            bindAll(params, statement);
            rs = statement.executeQuery();
            // opDescription goes into findValues' sql slot, which is why its exception messages
            // show the description.
            values = findValues(opDescription, rs);
        } catch (SQLException sqle) {
            throwRuntimeException(opDescription, sqle);
        } finally {
            closeAllQuietly(conn, statement, rs, keepConnectionOpen);
        }
        return values;
    }

    /**
     * Public so a caller that kept the connection open can close it after its last query.
     */
    public void closeQuietly(Connection iConn) {
        DbUtils.closeQuietly(iConn);
    }

    /**
     * A number of closeQuietly methods are provided in this class as the closure of resources can be controlled using the
     * boolean flag.
     * @param conn JDBC connection to close
     * @param statement prepared statement to close
     * @param rs result to close
     * @param keepConnectionOpen whether to leave the connection open
     */
    private void closeAllQuietly(Connection conn, PreparedStatement statement, ResultSet rs, final boolean keepConnectionOpen) {
        // Closes in reverse order of creation; DbUtils.closeQuietly ignores null and swallows
        // close errors, so a failure in prepareStatement still reaches this cleanup without
        // masking the original exception.
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(statement);
        if (!keepConnectionOpen) {
            closeQuietly(conn);
        }
    }

    /**
     * A number of closeQuietly methods are provided in this class as the closure of resources can be controlled using the
     * boolean flag.
     * @param conn JDBC connection to close
     * @param statement statement to close
     * @param rs result to close
     * @param keepConnectionOpen whether to leave the connection open
     */
    private void closeAllQuietly(Connection conn, Statement statement, ResultSet rs, final boolean keepConnectionOpen) {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(statement);
        // The connection belongs to the caller when keepConnectionOpen is true and is left
        // untouched.
        if (!keepConnectionOpen) {
            closeQuietly(conn);
        }
    }

}
