package oracle.rat.tfa.tnt.util;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Returns the String value of the first (and only in this case) column of the result set.
 */
public class SimpleStringResultSetMapper implements iResultSetMapper {

    @Override
    public Object mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        // Only the first column is read, and any others are ignored. SQL NULL gives null.
        return resultSet.getString(1);
    }

}
