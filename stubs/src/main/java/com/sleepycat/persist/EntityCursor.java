/*
 * Stand-in for the embedded entity store's cursor (called members only): iterates over the
 * entities that were stored when it was opened, so the index may change while it is open.
 */
package com.sleepycat.persist;

import java.util.Iterator;
import java.util.List;

public class EntityCursor<E> implements Iterable<E> {

  private final Iterator<E> entities;

  EntityCursor(List<E> entities) {
    this.entities = entities.iterator();
  }

  public Iterator<E> iterator() {
    return entities;
  }

  public E next() {
    return entities.hasNext() ? entities.next() : null;
  }

  /**
   * Empty: a closed cursor still iterates, where JE's throws.
   */
  public void close() {
  }
}
