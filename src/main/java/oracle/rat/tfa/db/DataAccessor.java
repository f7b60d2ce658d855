/*
 * Each nested class wraps the string-keyed PrimaryIndex for one entity type. Code reads and writes
 * records through the public pIdx field.
 */
package oracle.rat.tfa.db;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.TFAUser;
import oracle.rat.tfa.singletons.DbManager;

/** Primary indexes of the stored entities that are looked up by their string key. */
public class DataAccessor {

  public static class TFACookieDA {
    /**
     * The index is fetched when the accessor is constructed, so DbManager's entity store must
     * already be open.
     */
    public PrimaryIndex<String, TFACookie> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFACookie.class);
  }

  public static class InventoryRunDA {
    public PrimaryIndex<String, InventoryRun> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, InventoryRun.class);
  }

  public static class CollectionDA {
    public PrimaryIndex<String, Collection> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Collection.class);
  }

  public static class TFAUserDA {
    public PrimaryIndex<String, TFAUser> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAUser.class);
  }
}
