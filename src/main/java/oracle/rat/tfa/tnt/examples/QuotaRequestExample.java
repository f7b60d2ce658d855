/*
 * Walks a team workspace quota request from filing to processed, against an in-memory database
 * under the "beehive" prefix. Each approval step finds its request through getPendingRequests for
 * that approver's address, and passes the amount originally asked along with the amount approved.
 * The history printed at the end shows the request after both approvals and the processed step.
 */
package oracle.rat.tfa.tnt.examples;

import java.util.Iterator;
import java.util.Properties;

import oracle.rat.tfa.tnt.beehive.QuotaRequest;
import oracle.rat.tfa.tnt.beehive.QuotaRequestsDao;
import oracle.rat.tfa.tnt.util.DatabaseUtils;

/**
 * A team workspace quota request taken through approval, as the quota request pages do it: the
 * employee files it, the manager approves more than was asked, so a member of the approval group
 * gives the final approval, and provisioning marks it processed. Runs against StandIns.
 */
public class QuotaRequestExample {

  public static void main(String[] args) throws Exception {
    Properties props = new Properties();
    StandIns.database(props, "beehive", "quota", new String[] {"sql/beehive.sql"});
    QuotaRequestsDao dao = new QuotaRequestsDao();
    dao.setDataSource(DatabaseUtils.getDataSource(props, "beehive"));
    // Registered before the second approval step, which finds the request by the group member's
    // address.
    dao.addDelegate("quota-approvers@group.example", "carol@example.com");

    dao.requestQuota("alice@example.com", "bob@example.com", "increase", 500, 2000, "Sales",
      "Room for the sales decks", "team", "ws-sales");
    QuotaRequest request = (QuotaRequest) dao.getPendingRequests("bob@example.com").get(0);
    print("pending for bob", request);
    // Approving 3000 against the 2000 requested is the case that moves the request on to final
    // approval; the last argument carries the original 2000.
    dao.approveDenyQuota(request.getRequestID(), true, 3000, "Take a little more", "bob@example.com",
      request.getQuotaRequested());

    request = (QuotaRequest) dao.getPendingRequests("carol@example.com").get(0);
    print("pending for carol", request);
    // The final approver approves the same 3000; requestProcessed follows, since provisioning only
    // marks a request after both approvals.
    dao.approveDenyQuota(request.getRequestID(), true, 3000, "Final approval", "carol@example.com",
      request.getQuotaRequested());
    dao.requestProcessed(request.getRequestID());

    for (Iterator i = dao.getEmployeeRequestHistory("alice@example.com").iterator(); i.hasNext();) {
      print("history", (QuotaRequest) i.next());
    }
  }

  /**
   * Prints one line per request: its id, workspace type and name, both quotas, status and both
   * approver addresses.
   */
  private static void print(String label, QuotaRequest request) {
    System.out.println(label + ": #" + request.getRequestID() + " " + request.getWorkspaceType() + " "
      + request.getWorkspaceName() + " requested " + request.getQuotaRequested() + " approved "
      + request.getQuotaApproved() + " status " + request.getRequestStatus() + " approver "
      + request.getApproverEmail() + " final " + request.getFinalAcknowledgeEmail());
  }
}
