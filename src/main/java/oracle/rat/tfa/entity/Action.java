/*
 * Each Action is stored under a random UUID. setActionStatus stamps the start or end time, and
 * store must be called afterwards for the change to persist. The static helpers load every stored
 * action, then filter by incompleteness, name or status before printing.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/**
 * Work requested of the daemon (runinventory, runodscan, startdiagcollection), stored until it
 * is done. Its status moves from REQUESTED to RUNNING to COMPLETE or FAILED. The name is kept
 * without the blank the client puts after each word of a command ("runinventory ").
 */
@Entity
public class Action implements Serializable {

  /**
   * randomUUID makes a fresh key for each constructed action, so storing two identical requests
   * keeps both.
   */
  @PrimaryKey
  private String actionId;
  private String name;
  private String host;
  private String source;
  private String args;
  private String status = "REQUESTED";
  private List metadata;
  private Date requestTime = new Date();
  private Date startTime;
  private Date endTime;

  public Action(String name, String host, String source, String args) {
    this.actionId = UUID.randomUUID().toString();
    // A null name throws NullPointerException here.
    this.name = name.trim();
    this.host = host;
    this.source = source;
    this.args = args;
  }

  public String getActionId() { return actionId; }
  public String getName() { return name; }
  public String getHost() { return host; }
  public String getArgs() { return args; }
  public String getStatus() { return status; }
  public List getMetadata() { return metadata; }

  public void setMetadata(List metadata) {
    this.metadata = metadata;
  }

  public void setActionStatus(String status) {
    this.status = status;
    // Only these three statuses set a time, and setting one again overwrites its earlier time. Any
    // other value changes the status alone.
    if (status.equals("RUNNING")) {
      startTime = new Date();
    } else if (status.equals("COMPLETE") || status.equals("FAILED")) {
      endTime = new Date();
    }
  }

  public void store() {
    // put replaces the stored record with the same actionId, so each status change is saved by
    // calling store again.
    DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Action.class).put(this);
  }

  private boolean isIncomplete() {
    return status.equals("REQUESTED") || status.equals("RUNNING");
  }

  private static List<Action> all() {
    List<Action> actions = new ArrayList<Action>();
    // Every action is loaded into memory before filtering.
    for (Action action : DbManager.getInstance().getAllEntities(Action.class).entities()) {
      actions.add(action);
    }
    return actions;
  }

  public static List<Action> getIncompleteActions() {
    List<Action> actions = new ArrayList<Action>();
    for (Action action : all()) {
      if (action.isIncomplete()) {
        actions.add(action);
      }
    }
    return actions;
  }

  /** Prints every action, or those whose name or status is the filter. */
  public static void printAll(PrintWriter out, String filter) {
    for (Action action : all()) {
      // A blank filter matches everything. Otherwise the filter must equal the name or the status
      // in full, ignoring case.
      if (filter == null || filter.trim().equals("") || filter.trim().equalsIgnoreCase(action.name)
          || filter.trim().equalsIgnoreCase(action.status)) {
        action.print(out);
      }
    }
  }

  public static void getOngoingCollections(PrintWriter out) {
    for (Action action : all()) {
      // Matched case-sensitively against the stored, trimmed name.
      if (action.name.equals("startdiagcollection") && action.isIncomplete()) {
        action.print(out);
      }
    }
  }

  private void print(PrintWriter out) {
    out.println("Action : " + name + "  Id : " + actionId + "  Host : " + host + "  Source : " + source
        + "  Args : " + args + "  Status : " + status + "  Requested : " + requestTime
        + "  Started : " + startTime + "  Ended : " + endTime);
  }
}
