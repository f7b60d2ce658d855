package oracle.rat.tfa.tnt;

import java.util.Date;

/**
 * One occurrence of a message: when it happened and where it was read.
 */
public class Instance {

  private Date timestamp;
  private Source source;

  public Instance(Date timestamp, Source source) {
    this.timestamp = timestamp;
    this.source = source;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public Source getSource() {
    return source;
  }
}
