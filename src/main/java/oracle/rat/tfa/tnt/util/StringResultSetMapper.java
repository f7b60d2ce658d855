package oracle.rat.tfa.tnt.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Returns the String value of all columns of the result set. The result of calling mapRow(), will be returned in the
 * format:
 * {value1,value2,value3}
 */
public class StringResultSetMapper implements iResultSetMapper {

    @Override
    public Object mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        // Returns a List with one String per column, in column order, and SQL NULL stays null.
        List columns = new ArrayList();
        int colCount = resultSet.getMetaData().getColumnCount();
        for (int i=0; i < colCount; i++) {
            columns.add(resultSet.getString(i+1));
        }
        return columns;
    }

}
