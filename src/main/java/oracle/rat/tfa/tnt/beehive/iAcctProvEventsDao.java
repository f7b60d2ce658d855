/*
 * Declares data access for account provisioning events: a DataSource is given by setter, and the
 * group DNs tied to an event id come back as an untyped List.
 */
package oracle.rat.tfa.tnt.beehive;

import java.util.List;

import javax.sql.DataSource;

public interface iAcctProvEventsDao {

  public void setDataSource(DataSource dataSource);

  /**
   * @return the DNs, as Strings, of the groups stored with a rename event.
   */
  public List getRelatedGroupDNs(long eventId) throws Exception;
}
