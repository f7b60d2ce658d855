/*
 * Checks the provisioning DAOs against a database built from sql/beehive.sql. One DataSource is
 * shared by a group-event DAO and an account-event DAO. Events are stored first, then updated,
 * then read back by name or id; each step depends on the ones before it.
 */
package oracle.rat.tfa.tnt.beehive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.examples.StandIns;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.NoDataFoundException;

import org.junit.jupiter.api.Test;

class ProvisioningEventsTest {

  @Test
  void groupAndAccountEventsAreStoredAndReadBack() throws Exception {
    Properties props = new Properties();
    // Data source beegroup, built by running sql/beehive.sql.
    StandIns.database(props, "beegroup", "events", new String[] {"sql/beehive.sql"});
    DataSource ds = DatabaseUtils.getDataSource(props, "beegroup");

    BeeGroupEventsDao groups = new BeeGroupEventsDao();
    groups.setDataSource(ds);
    // The group name is stored in mixed case and later found by its lower-case form.
    groups.storeProvisioningEvent("CN=Sales,dc=example", BeeGroupEventsDao.DELETE_EVENT, "test");
    groups.updateVerifiedStatus(null, props, "beegroup", "CN=Sales,dc=example", "verified", null, true);
    // One update sets the status to verified and the verified count to 1.
    BeeGroupEvent group = (BeeGroupEvent) groups.getGroupEventByName("cn=sales,dc=example").get(0);
    assertEquals("DELETE verified 1 test", group.getEventType() + " " + group.getVerifierStatus() + " "
      + group.getVerifiedCount() + " " + group.getEventSource());
    // Updating a group that has no stored event throws NoDataFoundException.
    assertThrows(NoDataFoundException.class,
      () -> groups.updateVerifiedStatus(null, props, "beegroup", "cn=none", "verified", null, false));

    AcctProvEventsDao accounts = new AcctProvEventsDao();
    accounts.setDataSource(ds);
    // On this fresh database the create event gets id 1 and the rename event id 2.
    accounts.storeCreateProvisioningEvent("new@example.com", "base", "test");
    // Read back, the second email and second base DN are the old values and the first base DN is
    // the current one; the list holds the related group names.
    accounts.storeRenameProvisioningEvent("john.doe@example.com", "jdoe@example.com", "uid=john.doe", "uid=jdoe",
      "EID-1", "test", List.of("cn=a", "cn=b"));
    // The address is given with an upper-case local part yet still disables the stored event.
    accounts.markEventsDisabled("NEW@example.com");
    AccountProvisioningEvent created = (AccountProvisioningEvent) accounts.getProvisioningEventById(1).get(0);
    assertEquals("create base disabled new@example.com", created.getEventType() + " " + created.getAccountType()
      + " " + created.getPostProcessingStatus() + " " + created.getEmail());

    assertEquals(Set.of("cn=a", "cn=b"), new HashSet(accounts.getRelatedGroupDNs(2)));
    // The create event has no related groups.
    assertTrue(accounts.getRelatedGroupDNs(1).isEmpty());
    // Sets post-processing to completed, alias removal to pending, stores the comment and sets an
    // alias expiry time.
    accounts.completeRenameEvent(2, "groups re-membered", 30);
    AccountProvisioningEvent renamed = (AccountProvisioningEvent) accounts.getProvisioningEventById(2).get(0);
    assertEquals("rename jdoe@example.com uid=jdoe uid=john.doe completed pending groups re-membered",
      renamed.getEventType() + " " + renamed.getOldEmail() + " " + renamed.getOldBaseDN() + " " + renamed.getBaseDN()
      + " " + renamed.getPostProcessingStatus() + " " + renamed.getRemoveAliasStatus() + " "
      + renamed.getPostProcessingComment());
    assertNotNull(renamed.getAliasExpiryTime());
  }
}
