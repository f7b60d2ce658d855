package oracle.rat.tfa.entity;

import java.io.Serializable;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/** A zip file that a collection wrote, by its full path. */
@Entity
public class ZipEntity implements Serializable {

  @PrimaryKey
  private String fileNameFull;

  public ZipEntity(String fileNameFull) {
    this.fileNameFull = fileNameFull;
  }

  public String getFileNameFull() {
    return fileNameFull;
  }

  public void store() {
    DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, ZipEntity.class).put(this);
  }
}
