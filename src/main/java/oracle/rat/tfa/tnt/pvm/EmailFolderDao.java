/*
 * Takes a folder argument and a user id and returns a List; the data source is set first.
 */
package oracle.rat.tfa.tnt.pvm;

import java.util.List;

import javax.sql.DataSource;

/**
 * Finds a user's email folder (ES_FOLDER).
 */
public interface EmailFolderDao
{
  public void setDataSource(DataSource ds);

  public List getFolderByUserId(String folder, long userId);
}
