/*
 * Turns one row of the applications query into an Application, reading the columns by position.
 */
package oracle.rat.tfa.tnt.provision;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

/**
 * Populate and return application from result set.
 **/

public class ApplicationsResultSetMapper implements iResultSetMapper {

    public Object mapRow(ResultSet rs, int rowNum)
        throws SQLException {

        Application application = new Application();

        // Positions 1 to 5 must follow QUERY_APPLICATIONS's select order: code, id, type, menu
        // prompt, note.
        int index = 1;

        application.setCode(rs.getString(index++));

        application.setId(rs.getString(index++));

        application.setType(rs.getString(index++));

        application.setMenuPrompt(rs.getString(index++));

        application.setNote(rs.getString(index++));

        return application;

    }

}
