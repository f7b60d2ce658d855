/*
 * Turns one row of a role query into a Role, reading the columns by position in the order name,
 * source, description and last refresh time.
 */
package oracle.rat.tfa.tnt.provision;

import framework.Role;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

/**
 * maps one result set row to a Role
 */
public class RolesResultSetMapper implements iResultSetMapper
{

    public RolesResultSetMapper()
    {}

    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.util.iResultSetMapper#mapRow(java.sql.ResultSet, int)
     */
    public Object mapRow(ResultSet rs, int row) throws SQLException
    {
        Role r = new Role();

        r.setName(rs.getString(1));

        r.setSource(rs.getString(2));

        r.setDescription(rs.getString(3));

        Timestamp t = rs.getTimestamp(4);

        // wasNull refers to the timestamp just read, so a NULL refresh time leaves the role's last
        // refreshed date unset.
        if (!rs.wasNull())
            r.setLastRefreshedDate(new Date(t.getTime()));

        return r;
    }

}
