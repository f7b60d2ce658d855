/*
 * Turns one row of a system query into a System, reading its thirteen columns by position, so the
 * query's column order must match the order of the setters here.
 */
package oracle.rat.tfa.tnt.provision;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

/**
 * see RolesResultSetMapper
 */
public class SystemResultSetMapper implements iResultSetMapper
{

    public SystemResultSetMapper()
    {}

    public Object mapRow(ResultSet rs, int row) throws SQLException
    {
        // System here is the package's own class, not java.lang.System.
        System s = new System();

        s.setSystemCode(rs.getString(1));
        s.setDescription(rs.getString(2));

        // Each timestamp is null-checked, so a NULL column leaves its date field null instead of
        // failing on getTime; the column is read twice, once to check it and once to convert it.
        if (rs.getTimestamp(3) != null)
            s.setNextDbRefreshTime(new Date(rs.getTimestamp(3).getTime()));
        if (rs.getTimestamp(4) != null)
            s.setLastDbRefreshStartTime(new Date(rs.getTimestamp(4).getTime()));
        if (rs.getTimestamp(5) != null)
            s.setLastDbRefreshFinishTime(new Date(rs.getTimestamp(5).getTime()));
        s.setLastDbRefreshStatus(rs.getString(6));
        s.setLastDbRefreshError(rs.getString(7));
        // getLong and getDouble return 0 for SQL NULL, so missing counts and a missing change
        // percent come through as zero.
        s.setLastDbRefreshTotalMembers(rs.getLong(8));
        s.setLastDbRefreshDeletedMembers(rs.getLong(9));
        s.setLastDbRefreshAddedMembers(rs.getLong(10));
        s.setLastDbRefreshPercentChange(rs.getDouble(11));
        s.setLastDbRefreshGroupCount(rs.getLong(12));
        s.setLastDbRefreshGroupsOverThreshold(rs.getLong(13));

        return s;
    }

}
