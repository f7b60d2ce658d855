package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;

import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/** An inventoried file, by its full path. */
@Entity
public class FileEntity implements Serializable {

  @PrimaryKey
  private String fileName;
  private String host;
  private String fileType;
  private String component;
  private long size;
  private Date lastModified;

  public FileEntity(String fileName, String host, String fileType, String component, long size, Date lastModified) {
    this.fileName = fileName;
    this.host = host;
    this.fileType = fileType;
    this.component = component;
    this.size = size;
    this.lastModified = lastModified;
  }

  public String getFileName() { return fileName; }
  public String getFileType() { return fileType; }
  public String getComponent() { return component; }
  public long getSize() { return size; }
  public Date getLastModified() { return lastModified; }

  public void store() {
    DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, FileEntity.class).put(this);
  }

  public static boolean deleteAllFileEntities() {
    PrimaryIndex<String, FileEntity> files = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, FileEntity.class);
    for (FileEntity file : files.entities()) {
      files.delete(file.fileName);
    }
    return true;
  }

  public void printFileDetails(PrintWriter out, String cell) {
    out.println(cell + "!" + fileName + "!" + fileType + "!" + component + "!" + size + "!" + lastModified);
  }
}
