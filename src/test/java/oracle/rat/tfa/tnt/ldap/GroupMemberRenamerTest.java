/*
 * Stores one rename provisioning event through AcctProvEventsDao, then has GroupMemberRenamer
 * apply it to a StandIns in-memory directory loaded from examples/directory.ldif. The event names
 * two groups, one of which is absent from the directory. The test expects the new DN in place of
 * the old one in uniquemember, owner and orclgroupmanager, including in projects and support,
 * which the event does not list. It also expects a MODIFY event logged for each changed group and
 * nothing for the absent one.
 */
package oracle.rat.tfa.tnt.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import oracle.rat.tfa.tnt.beehive.AccountProvisioningEvent;
import oracle.rat.tfa.tnt.beehive.AcctProvEventsDao;
import oracle.rat.tfa.tnt.beehive.BeeGroupEvent;
import oracle.rat.tfa.tnt.beehive.BeeGroupEventsDao;
import oracle.rat.tfa.tnt.examples.StandIns;
import oracle.rat.tfa.tnt.util.DatabaseUtils;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

class GroupMemberRenamerTest {

  private static final String GROUPS = "ou=groups,dc=example,dc=com";
  private static final String OLD_DN = "uid=jdoe,ou=people,dc=example,dc=com";
  private static final String NEW_DN = "uid=john.doe,ou=people,dc=example,dc=com";

  @Test
  void aRenamedAccountMovesInItsGroupsAndAVanishedGroupIsSkipped() throws Exception {
    Properties props = new Properties();
    StandIns.database(props, "beegroup", "renamer", new String[] {"sql/beehive.sql"});
    InMemoryDirectoryServer directory = StandIns.directory(props, "ldap", "examples/directory.ldif");
    // Base under which the renamer works on groups.
    props.setProperty("beehive.group.re-member.base", GROUPS);
    try {
      AcctProvEventsDao events = new AcctProvEventsDao();
      events.setDataSource(DatabaseUtils.getDataSource(props, "beegroup"));
      events.storeRenameProvisioningEvent("john.doe@example.com", "jdoe@example.com", NEW_DN, OLD_DN, "EID-42", "test",
        List.of("cn=gone," + GROUPS, "cn=sales," + GROUPS));
      GroupMemberRenamer renamer = new GroupMemberRenamer();
      renamer.setProperties(props);
      // The event just stored is id 1 in this fresh database.
      renamer.processRenameAccountEvent(LDAPConnection.getOpenConnection("ldap", props),
        (AccountProvisioningEvent) events.getProvisioningEventById(1).get(0));

      // The other member keeps its place, and the new DN takes the old one's.
      assertArrayEquals(new String[] {"uid=ann,ou=people,dc=example,dc=com", NEW_DN},
        directory.getEntry("cn=sales," + GROUPS).getAttributeValues("uniquemember"));
      assertArrayEquals(new String[] {NEW_DN}, directory.getEntry("cn=projects," + GROUPS).getAttributeValues("owner"));
      assertArrayEquals(new String[] {NEW_DN}, directory.getEntry("cn=support," + GROUPS).getAttributeValues("orclgroupmanager"));

      BeeGroupEventsDao groupEvents = new BeeGroupEventsDao();
      groupEvents.setDataSource(DatabaseUtils.getDataSource(props, "beegroup"));
      for (String group : new String[] {"sales", "projects", "support"}) {
        BeeGroupEvent logged = (BeeGroupEvent) groupEvents.getGroupEventByName("cn=" + group + "," + GROUPS).get(0);
        assertEquals("MODIFY modified", logged.getEventType() + " " + logged.getVerifierStatus());
      }
      // The absent group is skipped without an error and logs no event.
      assertTrue(groupEvents.getGroupEventByName("cn=gone," + GROUPS).isEmpty());
    } finally {
      // Shuts the directory down even when an assertion fails.
      directory.shutDown(true);
    }
  }
}
