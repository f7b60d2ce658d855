/*
 * Runs DbRefreshController for the DEMO and LATER systems of the sample provisioning data, with
 * roles taken from a StandIns in-memory directory. The task submitter runs each task at once on
 * the calling thread and reports task id 7. The refresh has therefore finished when runRefresher
 * returns, and its results can be read through ApplicationsDao. run sets the system code property
 * and passes the properties again before each runRefresher call.
 */
package oracle.rat.tfa.tnt.provision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import oracle.rat.tfa.tnt.examples.StandIns;
import oracle.rat.tfa.tnt.util.DatabaseUtils;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

class DbRefreshControllerTest {

  @Test
  void aDueSystemGetsItsRolesFromTheDirectoryButNotAGroupOverTheThreshold() throws Exception {
    Properties props = new Properties();
    StandIns.database(props, "provision", "controller", new String[] {"sql/provision.sql", "examples/provision-data.sql"});
    InMemoryDirectoryServer directory = StandIns.directory(props, "timed.provisioning.ldap", "examples/directory.ldif");
    props.setProperty("timed.provisioning.datasource.name", "provision");
    props.setProperty("timed.provisioning.group.base", "ou=groups,dc=example,dc=com");
    ApplicationsDao dao = new ApplicationsDao();
    dao.setDataSource(DatabaseUtils.getDataSource(props, "provision"));
    DbRefreshController controller = new DbRefreshController();
    controller.setTaskSubmitter(task -> {
      task.run();
      return 7;
    });
    try {
      assertTrue(run(controller, props, "DEMO"));
      assertTrue(controller.getReason().endsWith("task id of 7"), controller.getReason());
      assertEquals(List.of("ann@example.com", "bob@example.com", "cid@example.com", "dee@example.com"),
        dao.getRoleMembers("DEMO", "admins"));
      assertEquals(List.of("ann@example.com", "bob@example.com"), dao.getRoleMembers("DEMO", "editors"));
      System system = (System) dao.getSystem("DEMO").get(0);
      // Worked: admins gains one member and editors none, so 1 added out of 4 total gives 0.25. Of
      // the 2 groups, 1 is over the threshold, and editors keeps its members.
      assertEquals("completed 4 0 1 0.25 2 1", system.getLastDbRefreshStatus() + " "
        + system.getLastDbRefreshTotalMembers() + " " + system.getLastDbRefreshDeletedMembers() + " "
        + system.getLastDbRefreshAddedMembers() + " " + system.getLastDbRefreshPercentChange() + " "
        + system.getLastDbRefreshGroupCount() + " " + system.getLastDbRefreshGroupsOverThreshold());
      assertTrue(system.getNextDbRefreshTime().after(system.getLastDbRefreshStartTime()));

      assertFalse(run(controller, props, "LATER"));
      assertEquals("Current database sysdate is not up to the next db refresh date", controller.getReason());

      // An aborted last refresh with its error, and a next date moved back so DEMO is due, makes
      // the controller refuse with that error.
      dao.finishDbRefresh("DEMO", "aborted", "directory down", 0, 0, 0, 0, 0, 0);
      dao.updateNextDbRefreshDate("DEMO", -1);
      assertFalse(run(controller, props, "DEMO"));
      assertTrue(controller.getReason().endsWith("Error: directory down"), controller.getReason());
    } finally {
      directory.shutDown(true);
    }
  }

  private static boolean run(DbRefreshController controller, Properties props, String systemCode) throws Exception {
    props.setProperty("timed.provisioning.system.code", systemCode);
    controller.setProperties(props);
    return controller.runRefresher();
  }
}
