/*
 * Declares data access for group provisioning events: a DataSource setter and a store call taking
 * group name, numeric event type and source.
 */
package oracle.rat.tfa.tnt.beehive;

import javax.sql.DataSource;

public interface iBeeGroupEventsDao {

  public void setDataSource(DataSource dataSource);

  public void storeProvisioningEvent(String groupName, int eventType, String eventSource) throws Exception;
}
