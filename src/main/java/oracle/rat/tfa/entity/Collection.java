package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/** A diagnostic collection, by its collection id. */
@Entity
public class Collection implements Serializable {

  @PrimaryKey
  private String collectionId;
  private String tfaVersion;
  private String tfaBuildId;
  private boolean manual;
  private String requestUser;
  private String masterHost;
  private Set<String> nodeList;
  private String tag;
  private String tempFile;
  private String zipFileName;
  private String diagcollectLog;
  private String componentList;
  private Date startTime;
  private Date endTime;
  private int filesInRange;
  private long sizeOfFilesInRange;
  private long sizeOfExtraFiles;
  private long sizeOfFilesBeforeZip;
  private long zipFileSize;
  private int numTrimmedFiles;
  private long trimSavings;
  private long collectionTime;
  private int score;

  public Collection(String collectionId) {
    this.collectionId = collectionId;
  }

  /** A collection of the files of the components in the time range [startTime, endTime]. */
  public Collection(String collectionId, String tfaVersion, String tfaBuildId, boolean manual, String requestUser,
      String masterHost, Set<String> nodeList, String tag, String tempFile, String zipFileName,
      String diagcollectLog, String componentList, Date startTime, Date endTime) {
    this(collectionId);
    this.tfaVersion = tfaVersion;
    this.tfaBuildId = tfaBuildId;
    this.manual = manual;
    this.requestUser = requestUser;
    this.masterHost = masterHost;
    this.nodeList = nodeList;
    this.tag = tag;
    this.tempFile = tempFile;
    this.zipFileName = zipFileName;
    this.diagcollectLog = diagcollectLog;
    this.componentList = componentList;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  /** What the finished collection holds; the times are in milliseconds. */
  public void setResult(int filesInRange, long sizeOfFilesInRange, long sizeOfExtraFiles, long zipFileSize,
      long collectionTime) {
    this.filesInRange = filesInRange;
    this.sizeOfFilesInRange = sizeOfFilesInRange;
    this.sizeOfExtraFiles = sizeOfExtraFiles;
    this.sizeOfFilesBeforeZip = sizeOfFilesInRange + sizeOfExtraFiles;
    this.zipFileSize = zipFileSize;
    this.collectionTime = collectionTime;
  }

  public void store() {
    DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Collection.class).put(this);
  }

  public String getCollectionId() { return collectionId; }
  public String getTFAVersion() { return tfaVersion; }
  public String getTFABuildId() { return tfaBuildId; }
  public boolean isManual() { return manual; }
  public String getRequestUser() { return requestUser; }
  public String getMasterHost() { return masterHost; }
  public Set<String> getNodeList() { return nodeList; }
  public String getTag() { return tag; }
  public String getTempFile() { return tempFile; }
  public String getZipFileName() { return zipFileName; }
  public String getDiagcollectLog() { return diagcollectLog; }
  public String getComponentList() { return componentList; }
  public Date getStartTime() { return startTime; }
  public Date getEndTime() { return endTime; }
  public int getFilesInRange() { return filesInRange; }
  public long getSizeOfFilesInRange() { return sizeOfFilesInRange; }
  public long getSizeOfExtraFiles() { return sizeOfExtraFiles; }
  public long getSizeOfFilesBeforeZip() { return sizeOfFilesBeforeZip; }
  public long getZipFileSize() { return zipFileSize; }
  public int getNumTrimmedFiles() { return numTrimmedFiles; }
  public long getTrimSavings() { return trimSavings; }
  public long getCollectionTime() { return collectionTime; }
  public int getScore() { return score; }
}
