package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/** The state of the inventory of one host: NOT STARTED, RUNNING, COMPLETE or FAILED. */
@Entity
public class InventoryRun implements Serializable {

  @PrimaryKey
  private String host;
  private String status = "NOT STARTED";
  private String failReason;
  private Date startTime;
  private Date endTime;

  public InventoryRun(String host) {
    this.host = host;
  }

  public String getStatus() {
    return status;
  }

  public boolean isRunning() {
    return status.equals("RUNNING");
  }

  /** RUNNING (a new start) or COMPLETE. */
  public void setStatus(String status) {
    this.status = status;
    failReason = null;
    if (status.equals("RUNNING")) {
      startTime = new Date();
      endTime = null;
    } else {
      endTime = new Date();
    }
  }

  public void setStatusFailed(String reason) {
    status = "FAILED";
    failReason = reason;
    endTime = new Date();
  }

  public void store() {
    DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, InventoryRun.class).put(this);
  }

  public static void print(PrintWriter out) {
    for (InventoryRun run : DbManager.getInstance().getAllEntities(InventoryRun.class).entities()) {
      out.println("Host : " + run.host + "  Inventory Status : " + run.status
          + (run.failReason == null ? "" : " (" + run.failReason + ")")
          + "  Started : " + run.startTime + "  Ended : " + run.endTime);
    }
  }

  /** Status of this host's inventory. */
  public static String getInventoryStatus() {
    InventoryRun run = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, InventoryRun.class)
        .get(new Host().getHostname().trim());
    return run == null ? "NOT STARTED" : run.status;
  }
}
