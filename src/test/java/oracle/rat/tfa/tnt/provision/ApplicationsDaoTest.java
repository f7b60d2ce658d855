/*
 * Tests ApplicationsDao against a database built for each test from sql/provision.sql and
 * examples/provision-data.sql. The database is named after the test method, so every test starts
 * from the same sample rows. The tests read a system's menu, modules and roles, change role
 * members one by one and by syncing to a list of LDAP group members, and move the refresh state
 * from ready to processing. describe reduces a Role to its name and member emails.
 */
package oracle.rat.tfa.tnt.provision;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import framework.Member;
import framework.Menu;
import framework.Module;
import framework.Role;
import framework.Security;
import framework.ldap.LDAPGroupMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import oracle.rat.tfa.tnt.examples.StandIns;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.NoDataFoundException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

class ApplicationsDaoTest {

  private ApplicationsDao dao = new ApplicationsDao();

  @BeforeEach
  void database(TestInfo test) throws Exception {
    Properties props = new Properties();
    StandIns.database(props, "provision", test.getTestMethod().get().getName(),
      new String[] {"sql/provision.sql", "examples/provision-data.sql"});
    dao.setDataSource(DatabaseUtils.getDataSource(props, "provision"));
  }

  @Test
  void activeMenuSecurityAndRolesOfASystem() throws Exception {
    Menu menu = dao.getActiveMenu("DEMO", "main", "Main menu");
    assertEquals(2, menu.getItems().length);
    // An item's roles are joined with ~.
    assertEquals("quota.jsp admins~editors", menu.getItems()[0].getId() + " " + menu.getItems()[0].getRoles());
    assertEquals("roles.jsp admins", menu.getItems()[1].getId() + " " + menu.getItems()[1].getRoles());

    Security security = dao.getSecurity("DEMO");
    List modules = new ArrayList();
    for (Object module : security.getModules()) {
      modules.add(((Module) module).getName() + " " + ((Module) module).getRoles());
    }
    assertEquals(List.of("quota admins~editors", "security admins"), modules);
    // The first role of the system is admins, with three members.
    assertEquals("admins [ann@example.com, bob@example.com, cid@example.com]", describe((Role) security.getRoles().get(0)));
    assertEquals(3, security.getRoles().size());
    // Two of the three roles are LDAP-sourced, and editors is the second of them.
    assertEquals("editors [ann@example.com, bob@example.com]", describe((Role) dao.getLdapSourcedRoles("DEMO").get(1)));
    assertEquals(2, dao.getLdapSourcedRoles("DEMO").size());
  }

  @Test
  void roleMembersAreAddedDeletedAndSynchronisedFromAGroup() throws Exception {
    assertEquals(1, dao.addRoleMember("DEMO", "auditors", "zed@example.com"));
    assertEquals(1, dao.deleteRoleMember("DEMO", "auditors", "eve@example.com"));
    assertEquals(List.of("zed@example.com"), dao.getRoleMembers("DEMO", "auditors"));

    // Syncing admins, which starts with three members, to a group of two keeps the first (matched
    // despite its mixed case), adds the new one and drops the other two. The stored emails are
    // lower case.
    Vector group = new Vector(List.of(new LDAPGroupMember("Ann@Example.com", null), new LDAPGroupMember("dee@example.com", "Ops")));
    assertArrayEquals(new int[] {1, 3, 2}, dao.updateGroupMembers("DEMO", "admins", group));
    assertEquals(List.of("ann@example.com", "dee@example.com"), dao.getRoleMembers("DEMO", "admins"));
  }

  @Test
  void refreshIsReadyOnlyForADueSystemThatIsNotRunning() throws Exception {
    // A due system gives a non-null value. A system not yet due gives NoDataFoundException rather
    // than null.
    assertNotNull(dao.isDbRefreshReadyToRun("DEMO"));
    assertThrows(NoDataFoundException.class, () -> dao.isDbRefreshReadyToRun("LATER"));
    dao.startDbRefresh("DEMO");
    // Once started, the system is no longer ready until the refresh finishes.
    assertNull(dao.isDbRefreshReadyToRun("DEMO"));
    assertEquals("processing", dao.getLastDbRefreshStatus("DEMO"));
  }

  private static String describe(Role role) {
    List emails = new ArrayList();
    for (Object member : role.getMembers()) {
      emails.add(((Member) member).getEmail());
    }
    return role.getName() + " " + emails;
  }
}
