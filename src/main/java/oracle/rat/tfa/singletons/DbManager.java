package oracle.rat.tfa.singletons;

import java.io.File;

import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;

/**
 * The daemon's entity store, kept in internal/db of the TFA home and opened on first use. A store
 * that had to be created anew holds none of the data of earlier runs, so it asks for a fresh
 * inventory (Global.invalidateBDB).
 */
public class DbManager {

  private static DbManager instance;

  private final Environment environment;
  private final EntityStore entityStore;

  private DbManager() {
    File home = new File(Properties.internalDir, "db");
    if (!home.exists()) {
      Global.invalidateBDB = true;
    }
    environment = new Environment(home);
    entityStore = new EntityStore(environment, "TFAStore");
  }

  public static synchronized DbManager getInstance() {
    if (instance == null) {
      instance = new DbManager();
    }
    return instance;
  }

  public Environment getEnvironment() {
    return environment;
  }

  public EntityStore getEntityStore() {
    return entityStore;
  }

  public <E> PrimaryIndex<?, E> getAllEntities(Class<E> entityClass) {
    return entityStore.getPrimaryIndex(Object.class, entityClass);
  }
}
