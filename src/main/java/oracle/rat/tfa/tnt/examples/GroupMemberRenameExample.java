/*
 * Stores an account rename event in an in-memory database, reads it back and has
 * GroupMemberRenamer move the account's DN in the directory's groups over an open LDAP connection.
 * It then completes the event and prints each group's member, owner and manager attributes, each
 * group's first logged group event, and the event's final status. The settings object is filled in
 * order: StandIns writes the database settings under "beegroup" and the directory settings under
 * "ldap", and the re-member base is set before the renamer receives the settings. The directory
 * context is closed before the in-memory server is shut down.
 */
package oracle.rat.tfa.tnt.examples;

import java.util.Arrays;
import java.util.Properties;

import javax.naming.directory.Attributes;

import oracle.rat.tfa.tnt.beehive.AccountProvisioningEvent;
import oracle.rat.tfa.tnt.beehive.AcctProvEventsDao;
import oracle.rat.tfa.tnt.beehive.BeeGroupEvent;
import oracle.rat.tfa.tnt.beehive.BeeGroupEventsDao;
import oracle.rat.tfa.tnt.ldap.GroupMemberRenamer;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.iGroupMemberRenamer;
import oracle.rat.tfa.tnt.util.DatabaseUtils;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * The post-processing of an account rename, as the provisioning job does it: the rename event is
 * stored with the groups the account was a member of (one of which has since been deleted), read
 * back, its DN is moved in those groups and in the groups it owns or manages, and the event is
 * completed with a 30-day alias expiry. Runs against StandIns.
 */
public class GroupMemberRenameExample {

  /**
   * The DN the account had before the rename, stored in the event as its old DN.
   */
  private static final String OLD_DN = "uid=jdoe,ou=people,dc=example,dc=com";

  public static void main(String[] args) throws Exception {
    Properties props = new Properties();
    StandIns.database(props, "beegroup", "rename", new String[] {"sql/beehive.sql"});
    InMemoryDirectoryServer directory = StandIns.directory(props, "ldap", "examples/directory.ldif");
    // Set before setProperties hands this same settings object to the renamer.
    props.setProperty("beehive.group.re-member.base", "ou=groups,dc=example,dc=com");

    AcctProvEventsDao events = new AcctProvEventsDao();
    events.setDataSource(DatabaseUtils.getDataSource(props, "beegroup"));
    events.storeRenameProvisioningEvent("john.doe@example.com", "jdoe@example.com",
      "uid=john.doe,ou=people,dc=example,dc=com", OLD_DN, "EID-42", "example",
      Arrays.asList(new String[] {"cn=sales,ou=groups,dc=example,dc=com", "cn=gone,ou=groups,dc=example,dc=com"}));
    AccountProvisioningEvent event = (AccountProvisioningEvent) events.getProvisioningEventById(1).get(0);

    LDAPConnection ldap = LDAPConnection.getOpenConnection("ldap", props);
    iGroupMemberRenamer renamer = new GroupMemberRenamer();
    renamer.setProperties(props);
    renamer.processRenameAccountEvent(ldap, event);
    events.completeRenameEvent(event.getEventId(), "groups re-membered", 30);

    BeeGroupEventsDao groupEvents = new BeeGroupEventsDao();
    groupEvents.setDataSource(DatabaseUtils.getDataSource(props, "beegroup"));
    String[] groups = {"sales", "projects", "support"};
    for (int i = 0; i < groups.length; i++) {
      String dn = "cn=" + groups[i] + ",ou=groups,dc=example,dc=com";
      // Only the three attributes the rename can touch are fetched: membership, ownership and
      // management.
      Attributes attrs = ldap.getDirContext().getAttributes(dn, new String[] {"uniquemember", "owner", "orclgroupmanager"});
      System.out.println(dn + ": " + attrs);
      // Group events are looked up by the group's full DN, and element 0 of the returned list is
      // printed, so each group must have at least one logged event.
      BeeGroupEvent logged = (BeeGroupEvent) groupEvents.getGroupEventByName(dn).get(0);
      System.out.println("  logged: " + logged.getEventType() + " by " + logged.getEventSource());
    }
    // Read again after completion, so the printed status and alias expiry are the stored ones and
    // not those of the copy read before processing.
    event = (AccountProvisioningEvent) events.getProvisioningEventById(1).get(0);
    System.out.println("event " + event.getEventId() + " " + event.getPostProcessingStatus() + ", alias expires "
      + event.getAliasExpiryTime());
    ldap.getDirContext().close();
    directory.shutDown(true);
  }
}
