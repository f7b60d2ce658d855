/*
 * Collects one log message and its continuation lines: the constructor takes the first line, and
 * appendLine adds each later one after a '\n', so getMessage returns newline-separated text built
 * fresh on each call. The message passed to the constructor must not be null, since StringBuffer
 * rejects it.
 */
package oracle.rat.tfa.tnt.records;

/**
 * A log message: its type (such as ERROR), thread, host and text. Lines that continue a message
 * are appended to it, one per line.
 */
public class BasicRecord extends Record {

  private String host;
  private String type;
  private String thread;
  private StringBuffer message;

  public BasicRecord(String timestamp, String host, String type, String thread, String message) {
    super(timestamp);
    this.host = host;
    this.type = type;
    this.thread = thread;
    this.message = new StringBuffer(message);
  }

  public void appendLine(String line) {
    message.append('\n').append(line);
  }

  public String getHost() {
    return host;
  }

  public String getType() {
    return type;
  }

  public String getThread() {
    return thread;
  }

  public String getMessage() {
    return message.toString();
  }
}
