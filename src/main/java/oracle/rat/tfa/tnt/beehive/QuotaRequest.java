/*
 * Holds one quota request as a mutable bean: who asked and for which workspace, how much quota
 * before, requested and approved, and two rounds of acknowledgement. Setters store values without
 * checks, so references stay null and numbers zero until set.
 */
package oracle.rat.tfa.tnt.beehive;

import java.util.Date;

/**
 * A row of beehive_quota_requests: a request for more storage quota on a personal or team
 * workspace and the approvals it went through.
 */
public class QuotaRequest {

  private long requestID;
  private String requesterEmail;
  private String managerEmail;
  /**
   * Date setters keep the caller's object itself, so later changes to that Date show up here.
   */
  private Date requestTime;
  private String requestType;
  private String requestStatus;
  /**
   * previousQuota alone is a double and can carry a fraction, while quotaRequested and
   * quotaApproved are whole longs.
   */
  private double previousQuota;
  private long quotaRequested;
  private String workspaceName;
  private long quotaApproved;
  /**
   * The first acknowledgement round is acknowledgedTime and acknowledgeComments, with
   * approverEmail beside it; processedTime and justification are separate fields.
   */
  private Date acknowledgedTime;
  private Date processedTime;
  private String justification;
  private String acknowledgeComments;
  private String approverEmail;
  private String workspaceType;
  /**
   * The final round repeats that shape with its own time, comments and email, set independently of
   * the first.
   */
  private Date finalAcknowledgedTime;
  private String finalAcknowledgeComments;
  private String finalAcknowledgeEmail;
  /**
   * The workspace is described three ways, by name, type and identifier, and nothing here ties
   * them together.
   */
  private String workspaceIdentifier;

  public long getRequestID() {
    return requestID;
  }

  public void setRequestID(long requestID) {
    this.requestID = requestID;
  }

  public String getRequesterEmail() {
    return requesterEmail;
  }

  public void setRequesterEmail(String requesterEmail) {
    this.requesterEmail = requesterEmail;
  }

  public String getManagerEmail() {
    return managerEmail;
  }

  public void setManagerEmail(String managerEmail) {
    this.managerEmail = managerEmail;
  }

  public void setRequestTime(Date requestTime) {
    this.requestTime = requestTime;
  }

  public String getRequestType() {
    return requestType;
  }

  public void setRequestType(String requestType) {
    this.requestType = requestType;
  }

  public String getRequestStatus() {
    return requestStatus;
  }

  public void setRequestStatus(String requestStatus) {
    this.requestStatus = requestStatus;
  }

  public double getPreviousQuota() {
    return previousQuota;
  }

  public void setPreviousQuota(double previousQuota) {
    this.previousQuota = previousQuota;
  }

  public long getQuotaRequested() {
    return quotaRequested;
  }

  public void setQuotaRequested(long quotaRequested) {
    this.quotaRequested = quotaRequested;
  }

  public String getWorkspaceName() {
    return workspaceName;
  }

  public void setWorkspaceName(String workspaceName) {
    this.workspaceName = workspaceName;
  }

  public long getQuotaApproved() {
    return quotaApproved;
  }

  public void setQuotaApproved(long quotaApproved) {
    this.quotaApproved = quotaApproved;
  }

  public Date getAcknowledgedTime() {
    return acknowledgedTime;
  }

  public void setAcknowledgedTime(Date acknowledgedTime) {
    this.acknowledgedTime = acknowledgedTime;
  }

  public void setProcessedTime(Date processedTime) {
    this.processedTime = processedTime;
  }

  public void setJustification(String justification) {
    this.justification = justification;
  }

  public void setAcknowledgeComments(String acknowledgeComments) {
    this.acknowledgeComments = acknowledgeComments;
  }

  public String getApproverEmail() {
    return approverEmail;
  }

  public void setApproverEmail(String approverEmail) {
    this.approverEmail = approverEmail;
  }

  public String getWorkspaceType() {
    return workspaceType;
  }

  public void setWorkspaceType(String workspaceType) {
    this.workspaceType = workspaceType;
  }

  public void setFinalAcknowledgedTime(Date finalAcknowledgedTime) {
    this.finalAcknowledgedTime = finalAcknowledgedTime;
  }

  public void setFinalAcknowledgeComments(String finalAcknowledgeComments) {
    this.finalAcknowledgeComments = finalAcknowledgeComments;
  }

  public String getFinalAcknowledgeEmail() {
    return finalAcknowledgeEmail;
  }

  public void setFinalAcknowledgeEmail(String finalAcknowledgeEmail) {
    this.finalAcknowledgeEmail = finalAcknowledgeEmail;
  }

  public void setWorkspaceIdentifier(String workspaceIdentifier) {
    this.workspaceIdentifier = workspaceIdentifier;
  }
}
