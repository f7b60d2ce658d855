/*
 * Holds one group provisioning event as a mutable bean: group name, type, time, source and
 * verification state, each stored by its setter as given.
 */
package oracle.rat.tfa.tnt.beehive;

import java.util.Date;

/**
 * A row of beegroup_provisioning_events.
 */
public class BeeGroupEvent {

  private String groupName;
  private String eventType;
  private Date eventTime;
  private String verifierStatus;
  /**
   * A long count that stays 0 until set, separate from the verifierStatus text.
   */
  private long verifiedCount;
  private String eventSource;

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public String getEventType() {
    return eventType;
  }

  public void setEventType(String eventType) {
    this.eventType = eventType;
  }

  public void setEventTime(Date eventTime) {
    this.eventTime = eventTime;
  }

  public String getVerifierStatus() {
    return verifierStatus;
  }

  public void setVerifierStatus(String verifierStatus) {
    this.verifierStatus = verifierStatus;
  }

  public long getVerifiedCount() {
    return verifiedCount;
  }

  public void setVerifiedCount(long verifiedCount) {
    this.verifiedCount = verifiedCount;
  }

  public String getEventSource() {
    return eventSource;
  }

  public void setEventSource(String eventSource) {
    this.eventSource = eventSource;
  }
}
