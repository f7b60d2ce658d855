/*
 * When autoPurge is on, this thread makes one pass over every stored Collection and skips those
 * without a tag or still running. For each one older than the cutoff, it deletes the tag
 * directory, then the ZipEntity keyed by the zip path, then the Collection record, and finally
 * logs how many it purged.
 */
package oracle.rat.tfa;

import java.io.File;

import org.apache.commons.io.FileUtils;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.CollectionDA;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;

/**
 * With auto purge on, removes each collection that is not running and whose zip (or, without
 * one, its directory) is older than the minimum file age to purge: its directory in the
 * repository, its zip record and its Collection record.
 */
public class PurgeTFACollections extends Thread {

  public void run() {
    setName("PurgeTFACollections");
    if (!Global.isAutoPurge()) {
      return;
    }
    // minFileAgeToPurge is in hours and the arithmetic is done in long. For example, 12 gives 12 *
    // 3,600,000 = 43,200,000 ms before now.
    long oldest = System.currentTimeMillis() - Global.getMinFileAgeToPurge() * 60 * 60 * 1000;
    PrimaryIndex<String, Collection> collections = new CollectionDA().pIdx;
    int purged = 0;
    for (Collection coll : collections.entities()) {
      // A null tag means there is no directory to delete or date, so the collection is kept. A
      // running collection is kept whatever its age.
      if (coll.getTag() == null || CollectionManager.isCollectionRunning(coll.getCollectionId())) {
        continue;
      }
      File zip = new File(coll.getZipFileName());
      // The zip's time is used when the zip exists, otherwise the directory's. File.lastModified
      // gives 0 for a missing path, so a collection with neither zip nor directory always falls
      // below a positive cutoff and is purged.
      if ((zip.exists() ? zip : new File(coll.getTag())).lastModified() < oldest) {
        FileUtils.deleteQuietly(new File(coll.getTag()));
        // ZipEntity records are keyed by the zip path, so zip.getPath() must match the key they
        // were stored under.
        DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, ZipEntity.class).delete(zip.getPath());
        collections.delete(coll.getCollectionId());
        LogFile.writeLog("PurgeTFACollections : purged collection " + coll.getCollectionId() + " " + coll.getTag());
        purged++;
      }
    }
    LogFile.writeLog("PurgeTFACollections : " + purged + " collections purged");
  }
}
