/*
 * Holds one account provisioning event as a mutable bean whose setters store values without
 * checks. Until set, references stay null and ids and counts stay zero, so a reader can fill it
 * field by field in any order.
 */
package oracle.rat.tfa.tnt.beehive;

import java.util.Date;

/**
 * A row of account_provisioning_events: an account created, disabled or renamed, and the state
 * of the work that follows it.
 */
public class AccountProvisioningEvent {

  /**
   * A long, like the eventId that iAcctProvEventsDao.getRelatedGroupDNs takes; it stays 0 until
   * set.
   */
  private long eventId;
  private String email;
  /**
   * Date setters keep the caller's object itself, so changing that Date afterwards changes this
   * event too.
   */
  private Date eventTime;
  private String eventType;
  private String eventSource;
  private String accountType;
  /**
   * Post-processing status, count, time and comment are set one by one, and nothing here keeps
   * them consistent with each other.
   */
  private String postProcessingStatus;
  private long postProcessingCount;
  /**
   * Old values sit beside the current ones, email with oldEmail and baseDN with oldBaseDN, and
   * each stays null when never set.
   */
  private String oldEmail;
  private String accountEID;
  private Date postProcessingTime;
  private String postProcessingComment;
  /**
   * The remove-alias fields repeat the post-processing shape (comment, status, count, time) and
   * are just as independent.
   */
  private String removeAliasComment;
  private String removeAliasStatus;
  private long removeAliasCount;
  private Date removeAliasTime;
  private String baseDN;
  private String oldBaseDN;
  private Date aliasExpiryTime;

  public long getEventId() {
    return eventId;
  }

  public void setEventId(long eventId) {
    this.eventId = eventId;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setEventTime(Date eventTime) {
    this.eventTime = eventTime;
  }

  public String getEventType() {
    return eventType;
  }

  public void setEventType(String eventType) {
    this.eventType = eventType;
  }

  public void setEventSource(String eventSource) {
    this.eventSource = eventSource;
  }

  public String getAccountType() {
    return accountType;
  }

  public void setAccountType(String accountType) {
    this.accountType = accountType;
  }

  public String getPostProcessingStatus() {
    return postProcessingStatus;
  }

  public void setPostProcessingStatus(String postProcessingStatus) {
    this.postProcessingStatus = postProcessingStatus;
  }

  public void setPostProcessingCount(long postProcessingCount) {
    this.postProcessingCount = postProcessingCount;
  }

  public String getOldEmail() {
    return oldEmail;
  }

  public void setOldEmail(String oldEmail) {
    this.oldEmail = oldEmail;
  }

  public void setAccountEID(String accountEID) {
    this.accountEID = accountEID;
  }

  public void setPostProcessingTime(Date postProcessingTime) {
    this.postProcessingTime = postProcessingTime;
  }

  public String getPostProcessingComment() {
    return postProcessingComment;
  }

  public void setPostProcessingComment(String postProcessingComment) {
    this.postProcessingComment = postProcessingComment;
  }

  public void setRemoveAliasComment(String removeAliasComment) {
    this.removeAliasComment = removeAliasComment;
  }

  public String getRemoveAliasStatus() {
    return removeAliasStatus;
  }

  public void setRemoveAliasStatus(String removeAliasStatus) {
    this.removeAliasStatus = removeAliasStatus;
  }

  public void setRemoveAliasCount(long removeAliasCount) {
    this.removeAliasCount = removeAliasCount;
  }

  public void setRemoveAliasTime(Date removeAliasTime) {
    this.removeAliasTime = removeAliasTime;
  }

  public String getBaseDN() {
    return baseDN;
  }

  public void setBaseDN(String baseDN) {
    this.baseDN = baseDN;
  }

  public String getOldBaseDN() {
    return oldBaseDN;
  }

  public void setOldBaseDN(String oldBaseDN) {
    this.oldBaseDN = oldBaseDN;
  }

  public Date getAliasExpiryTime() {
    return aliasExpiryTime;
  }

  public void setAliasExpiryTime(Date aliasExpiryTime) {
    this.aliasExpiryTime = aliasExpiryTime;
  }
}
