/*
 * Holds an event name and a map of client attributes beside the timestamp. The map is stored and
 * returned as the same object, so changes made through getClientAttributes show in the record, and
 * a null map stays null.
 */
package oracle.rat.tfa.tnt.records;

import java.util.HashMap;

/**
 * An activity log event, such as SIGNON, with the attributes of its client (such as "Name").
 */
public class ActivityRecord extends Record {

  private String event;
  private HashMap clientAttributes;

  public ActivityRecord(String timestamp, String event, HashMap clientAttributes) {
    super(timestamp);
    this.event = event;
    this.clientAttributes = clientAttributes;
  }

  public String getEvent() {
    return event;
  }

  /**
   * @return attribute name to value, null if the event has no client
   */
  public HashMap getClientAttributes() {
    return clientAttributes;
  }
}
