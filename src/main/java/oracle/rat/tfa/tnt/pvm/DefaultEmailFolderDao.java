package oracle.rat.tfa.tnt.pvm;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class DefaultEmailFolderDao implements EmailFolderDao
{
  /**
   * Format:<br>
   * 1. email folder<br>
   * 2. userid<br>
   */
  public static String QUERY_FOLDER = "select folder_id from es_folder where folder_name = ? and userid = ?";

  private DataSource ds;

  /**
   * Must be called before getFolderByUserId, because every query reads the data source.
   */
  public void setDataSource(DataSource ds)
  {
    this.ds = ds;
  }

  /**
   * @param userId integer, value of orclobjectid which is the attribute in OID entry value of the folder owner
   * @return list of folders mapped by EmailFolderMapper for matching folders
   */
  public List getFolderByUserId(String folder, long userId)
  {
    JdbcTemplate jt = new JdbcTemplate(ds);
    // Arguments bind in placeholder order: the folder name first, then the userid.
    List retVal = jt.query(QUERY_FOLDER, new Object[]
    {
      folder, new Long(userId)
    }, new EmailFolderMapper());
    return retVal;
  }
}
