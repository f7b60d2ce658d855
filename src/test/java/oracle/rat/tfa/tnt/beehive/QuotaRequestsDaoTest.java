/*
 * Exercises QuotaRequestsDao on a database that StandIns builds from sql/beehive.sql for each
 * test, with two delegates registered before every test. The first test files three requests for
 * ALICE with BOB as manager and follows them through approval by BOB or his delegate, a further
 * approval by the approval group's delegate, and the processed and failed marks. The second checks
 * which further requests are refused. The helpers reduce the raw QuotaRequest lists into ids,
 * statuses and one-line descriptions.
 */
package oracle.rat.tfa.tnt.beehive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import oracle.rat.tfa.tnt.examples.StandIns;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.TooManyRowsException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

class QuotaRequestsDaoTest {

  private static final String ALICE = "alice@example.com", BOB = "bob@example.com";
  private QuotaRequestsDao dao = new QuotaRequestsDao();

  @BeforeEach
  void database(TestInfo test) throws Exception {
    Properties props = new Properties();
    // The database is named after the test method, so each test starts empty and the first test
    // can count on ids 1, 2 and 3 in filing order.
    StandIns.database(props, "beehive", test.getTestMethod().get().getName(), new String[] {"sql/beehive.sql"});
    dao.setDataSource(DatabaseUtils.getDataSource(props, "beehive"));
    // Each delegate is expected to see the same pending requests as the address it acts for.
    dao.addDelegate("quota-approvers@group.example", "carol@example.com");
    dao.addDelegate(BOB, "dan@example.com");
  }

  @Test
  void requestsGoThroughTheManagerOrDelegateAndTheApprovalGroupToProcessed() throws Exception {
    dao.requestQuota(ALICE, BOB, "increase", 500.5, 1000, "alice", "mail", "personal", "ws-alice");
    dao.requestQuota(ALICE, BOB, "increase", 2000, 4000, "Sales", "decks", "team", "ws-sales");
    dao.requestQuota(ALICE, BOB, "increase", 2000, 4000, "Ops", "logs", "team", "ws-ops");
    long personal = 1, sales = 2, ops = 3;
    assertEquals(Set.of(personal, sales, ops), new HashSet(ids(dao.getPendingRequests(BOB))));
    assertEquals(Set.of(personal, sales, ops), new HashSet(ids(dao.getPendingRequests("dan@example.com"))));

    // Expected: the personal request approved by BOB's delegate stays approved with no final
    // acknowledger. The team request approved at 3000, within its 4000 limit, becomes
    // approved-final at once. The one approved at 5000, above that limit, stays approved and moves
    // to the group delegate's queue.
    dao.approveDenyQuota(personal, true, 1000, "ok", "dan@example.com", 1000);
    dao.approveDenyQuota(ops, true, 3000, "within the request", BOB, 4000);
    dao.approveDenyQuota(sales, true, 5000, "more than asked", BOB, 4000);
    assertEquals("approved personal dan@example.com null", describe(personal));
    assertEquals("approved-final team bob@example.com bob@example.com", describe(ops));
    assertEquals("approved team bob@example.com null", describe(sales));
    assertEquals(List.of(sales), ids(dao.getPendingRequests("carol@example.com")));

    // The group delegate's approval finalises it at the full 5000, although that is above the 4000
    // limit given.
    dao.approveDenyQuota(sales, true, 5000, "final", "carol@example.com", 4000);
    assertEquals("approved-final team bob@example.com carol@example.com", describe(sales));
    assertEquals(5000, ((QuotaRequest) dao.getRequest(sales).get(0)).getQuotaApproved());

    // Marking processed and failed changes one row each; removing the processed request changes
    // none, so it stays in the history below.
    assertEquals(1, dao.requestProcessed(personal));
    assertEquals(1, dao.requestFailed(sales));
    assertEquals(0, dao.removeQuotaRequest(personal));
    assertEquals(Set.of("processed", "failed", "approved-final"), new HashSet(statuses(dao.getEmployeeRequestHistory(ALICE))));
    assertEquals(0, dao.getPendingRequests(BOB).size());
  }

  @Test
  void aSecondOpenRequestOrAnUnknownWorkspaceTypeIsRefused() throws Exception {
    dao.requestQuota(ALICE, BOB, "increase", 500, 1000, "alice", "mail", "personal", "ws-alice");
    dao.requestQuota(ALICE, BOB, "increase", 500, 1000, "Sales", "decks", "team", "ws-sales");
    // Another open request with the same name and workspace type is refused, even when the name
    // differs only in case, as SALES shows next.
    assertThrows(TooManyRowsException.class,
      () -> dao.requestQuota(ALICE, BOB, "increase", 500, 2000, "alice", "more", "personal", "ws-alice"));
    assertThrows(TooManyRowsException.class,
      () -> dao.requestQuota(ALICE, BOB, "increase", 500, 2000, "SALES", "more", "team", "ws-sales"));
    // The workspace type is matched exactly: Team is rejected, not taken as team.
    assertThrows(IllegalArgumentException.class,
      () -> dao.requestQuota(ALICE, BOB, "increase", 500, 2000, "Ops", "logs", "Team", "ws-ops"));
    assertEquals(1, dao.requestQuota(ALICE, BOB, "increase", 500, 2000, "Ops", "logs", "team", "ws-ops"));
    // Refused requests leave no row, so only the three accepted ones are listed.
    assertEquals(3, dao.getEmployeeRequestHistory(ALICE).size());
  }

  /**
   * A null approver or acknowledger prints as the word null, as the expected strings show.
   */
  private String describe(long requestID) throws Exception {
    QuotaRequest request = (QuotaRequest) dao.getRequest(requestID).get(0);
    return request.getRequestStatus() + " " + request.getWorkspaceType() + " " + request.getApproverEmail() + " "
      + request.getFinalAcknowledgeEmail();
  }

  /**
   * Keeps the DAO's order; assertions that must not depend on it wrap the result in a HashSet.
   */
  private static List ids(List requests) {
    List ids = new ArrayList();
    for (Iterator i = requests.iterator(); i.hasNext();) {
      ids.add(((QuotaRequest) i.next()).getRequestID());
    }
    return ids;
  }

  private static List statuses(List requests) {
    List statuses = new ArrayList();
    for (Iterator i = requests.iterator(); i.hasNext();) {
      statuses.add(((QuotaRequest) i.next()).getRequestStatus());
    }
    return statuses;
  }
}
