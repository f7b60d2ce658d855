/*
 * Builds one Folder from the current row, reading name, message count, size, source, visibility
 * and container type from columns 1 to 6 in that order.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

public class FolderResultSetMapper implements iResultSetMapper {
  public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
    Folder f = new Folder();
    f.setFolderName(rs.getString(1));
    f.setMessageCount(rs.getInt(2));
    f.setFolderSize(rs.getDouble(3));
    f.setSource(rs.getString(4));
    f.setVisibility(rs.getString(5));
      f.setContainerType(rs.getString(6));

    return f;
  }
}
