/*
 * Drives a DbRefreshController end to end against a database and an in-memory LDAP directory that
 * StandIns prepares, pointed to by timed.provisioning properties. After runRefresher, the example
 * polls ApplicationsDao for the system row, because the refresh completes after the call returns,
 * then prints the row's XML and its role members. The controller is then reused with another
 * system code.
 */
package oracle.rat.tfa.tnt.examples;

import java.util.Properties;

import oracle.rat.tfa.tnt.provision.ApplicationsDao;
import oracle.rat.tfa.tnt.provision.DbRefreshController;
import oracle.rat.tfa.tnt.provision.System;
import oracle.rat.tfa.tnt.provision.iDbRefreshController;
import oracle.rat.tfa.tnt.util.DatabaseUtils;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * A scheduler's timed run of the db refresh of the DEMO system, which is due: the controller
 * submits the refresh of its LDAP-sourced roles to the system task pool; the example then watches
 * the system until the refresh has finished, and asks the same of the LATER system, which is not
 * due. Runs against StandIns.
 */
public class DbRefreshExample {

  public static void main(String[] args) throws Exception {
    Properties props = new Properties();
    StandIns.database(props, "provision", "refresh", new String[] {"sql/provision.sql", "examples/provision-data.sql"});
    InMemoryDirectoryServer directory = StandIns.directory(props, "timed.provisioning.ldap", "examples/directory.ldif");
    props.setProperty("timed.provisioning.datasource.name", "provision");
    props.setProperty("timed.provisioning.group.base", "ou=groups,dc=example,dc=com");
    props.setProperty("timed.provisioning.system.code", "DEMO");

    ApplicationsDao dao = new ApplicationsDao();
    dao.setDataSource(DatabaseUtils.getDataSource(props, "provision"));
    // This snapshot of DEMO before the run supplies the start time that the wait loop compares
    // against.
    System before = (System) dao.getSystem("DEMO").get(0);

    iDbRefreshController controller = new DbRefreshController();
    controller.setProperties(props);
    // Written fully qualified because the imported provision System hides java.lang.System in this
    // file.
    java.lang.System.out.println("DEMO submitted: " + controller.runRefresher() + " - " + controller.getReason());

    System after = before;
    // Polls every 100 ms, at most 300 times (about 30 s), until a finish time exists and the start
    // time is later than the baseline; after a timeout the last row read is printed anyway.
    for (int i = 0; i < 300 && (after.getLastDbRefreshFinishTime() == null
        || !after.getLastDbRefreshStartTime().after(before.getLastDbRefreshStartTime())); i++) {
      Thread.sleep(100);
      after = (System) dao.getSystem("DEMO").get(0);
    }
    java.lang.System.out.println(after.renderXML());
    java.lang.System.out.println("admins: " + dao.getRoleMembers("DEMO", "admins"));
    java.lang.System.out.println("editors: " + dao.getRoleMembers("DEMO", "editors"));

    // Changing the system code and calling setProperties again is all it takes to point the same
    // controller at another system.
    props.setProperty("timed.provisioning.system.code", "LATER");
    controller.setProperties(props);
    java.lang.System.out.println("LATER submitted: " + controller.runRefresher() + " - " + controller.getReason());
    // true also closes open client connections as the in-memory server stops.
    directory.shutDown(true);
  }
}
