/*
 * Base class of the log records, holding the timestamp text exactly as the subclass passes it,
 * unparsed and fixed after construction.
 */
package oracle.rat.tfa.tnt.records;

/**
 * A record read from a log, with its timestamp as written in the log.
 */
public class Record {

  private String timestamp;

  public Record(String timestamp) {
    this.timestamp = timestamp;
  }

  public String getTimestamp() {
    return timestamp;
  }
}
