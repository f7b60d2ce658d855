/*
 * Holds one mail message's identifiers, size, state, dates and address texts as a bean filled
 * through setters alone, each storing its value as given.
 */
package oracle.rat.tfa.tnt.beehive;

import java.util.Date;

/**
 * A message of a mailbox, as EmailMessageResultSetMapper reads it.
 */
public class EmailMessage {

  private String eid;
  private String subject;
  private String internetID;
  private String messageType;
  private long messageSize;
  private long messageState;
  private long referenceCount;
  private Date sentOn;
  private Date receivedOn;
  private String sender;
  /**
   * A plain field whose setter is named setToString; the class does not override Object.toString,
   * so printing an EmailMessage shows the default object text, not this value.
   */
  private String toString;
  private String cc;

  public void setEID(String eid) {
    this.eid = eid;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setInternetID(String internetID) {
    this.internetID = internetID;
  }

  public void setMessageType(String messageType) {
    this.messageType = messageType;
  }

  public void setMessageSize(long messageSize) {
    this.messageSize = messageSize;
  }

  public void setMessageState(long messageState) {
    this.messageState = messageState;
  }

  public void setReferenceCount(long referenceCount) {
    this.referenceCount = referenceCount;
  }

  public void setSentOn(Date sentOn) {
    this.sentOn = sentOn;
  }

  public void setReceivedOn(Date receivedOn) {
    this.receivedOn = receivedOn;
  }

  public void setSender(String sender) {
    this.sender = sender;
  }

  public void setToString(String toString) {
    this.toString = toString;
  }

  public void setCC(String cc) {
    this.cc = cc;
  }
}
