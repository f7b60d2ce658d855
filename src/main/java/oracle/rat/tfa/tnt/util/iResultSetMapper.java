/*
 * Implementations read only the current row; the row number is passed alongside it.
 */
package oracle.rat.tfa.tnt.util;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Turns the current row of a result set into an object. */
public interface iResultSetMapper {

    Object mapRow(ResultSet resultSet, int rowNum) throws SQLException;
}
