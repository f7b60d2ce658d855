/*
 * Holds the user and request text of one access log line beside the inherited timestamp; all three
 * are kept as given and never changed.
 */
package oracle.rat.tfa.tnt.records;

/**
 * A web server access log request: the user who made it and the path requested.
 */
public class AccessRecord extends Record {

  private String user;
  private String request;

  public AccessRecord(String timestamp, String user, String request) {
    super(timestamp);
    this.user = user;
    this.request = request;
  }

  public String getUser() {
    return user;
  }

  public String getRequest() {
    return request;
  }
}
