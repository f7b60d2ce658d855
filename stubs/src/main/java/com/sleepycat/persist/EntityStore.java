/*
 * Stand-in for the embedded entity store (called members only): one primary index per entity
 * class, each kept in a file of the environment's directory.
 */
package com.sleepycat.persist;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.sleepycat.je.Environment;

public class EntityStore {

  private final File directory;
  private final Map<Class<?>, PrimaryIndex<?, ?>> indexes = new HashMap<Class<?>, PrimaryIndex<?, ?>>();

  public EntityStore(Environment env, String storeName) {
    directory = new File(env.getHome(), storeName);
    directory.mkdirs();
  }

  @SuppressWarnings("unchecked")
  public synchronized <K, E> PrimaryIndex<K, E> getPrimaryIndex(Class<K> keyClass, Class<E> entityClass) {
    PrimaryIndex<K, E> index = (PrimaryIndex<K, E>) indexes.get(entityClass);
    if (index == null) {
      index = new PrimaryIndex<K, E>(new File(directory, entityClass.getName()), entityClass);
      indexes.put(entityClass, index);
    }
    return index;
  }
}
