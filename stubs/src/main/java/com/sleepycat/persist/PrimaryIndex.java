/*
 * Stand-in for the embedded entity store's primary index (called members only). Entities are kept
 * by the value of their @PrimaryKey field, as serialized copies, so a caller never shares an
 * instance with the store. Each put and delete is appended to the index's file at once; opening
 * the index replays that file and writes it back compacted.
 */
package com.sleepycat.persist;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.PrimaryKey;

public class PrimaryIndex<K, E> {

  private final File file;
  private final Field keyField;
  /**
   * Insertion order, so cursors return entities in the order first put, where JE's cursors return
   * them in key order.
   */
  private final Map<Object, byte[]> entities = new LinkedHashMap<Object, byte[]>();
  private DataOutputStream log;

  PrimaryIndex(File file, Class<E> entityClass) {
    this.file = file;
    keyField = findKeyField(entityClass);
    try {
      if (file.exists()) {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
          while (true) {
            Object[] record = (Object[]) deserialize(readBytes(in));
            if (record[1] == null) {
              entities.remove(record[0]);
            } else {
              entities.put(record[0], (byte[]) record[1]);
            }
          }
        } catch (EOFException endOfLog) {
          // a record cut short by a killed process ends the log
        } finally {
          in.close();
        }
      }
      File compacted = new File(file.getPath() + ".new");
      log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(compacted)));
      for (Map.Entry<Object, byte[]> entry : entities.entrySet()) {
        append(entry.getKey(), entry.getValue());
      }
      log.close();
      if (!compacted.renameTo(file)) {
        throw new IOException("Cannot replace " + file);
      }
      log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
    } catch (IOException e) {
      throw new DatabaseException("Cannot open " + file, e);
    }
  }

  public synchronized E get(K key) {
    byte[] data = entities.get(key);
    return data == null ? null : entity(data);
  }

  public synchronized E put(E entity) {
    try {
      Object key = keyField.get(entity);
      // The cast makes a non-Serializable entity throw ClassCastException, while JE stores any
      // @Entity class in its own format.
      byte[] data = serialize((Serializable) entity);
      byte[] old = entities.put(key, data);
      append(key, data);
      return old == null ? null : entity(old);
    } catch (IllegalAccessException e) {
      throw new DatabaseException("Cannot read the key of " + entity, e);
    }
  }

  public synchronized boolean delete(K key) {
    if (entities.remove(key) == null) {
      return false;
    }
    append(key, null);
    return true;
  }

  public synchronized EntityCursor<E> entities() {
    List<E> list = new ArrayList<E>();
    for (byte[] data : entities.values()) {
      list.add(entity(data));
    }
    return new EntityCursor<E>(list);
  }

  /**
   * Ignores both arguments, where JE reads inside the given transaction and with the cursor
   * settings.
   */
  public EntityCursor<E> entities(Transaction txn, CursorConfig config) {
    return entities();
  }

  private void append(Object key, byte[] data) {
    try {
      byte[] record = serialize(new Object[] {key, data});
      log.writeInt(record.length);
      log.write(record);
      log.flush();
    } catch (IOException e) {
      throw new DatabaseException("Cannot write " + file, e);
    }
  }

  @SuppressWarnings("unchecked")
  private E entity(byte[] data) {
    return (E) deserialize(data);
  }

  private static Field findKeyField(Class<?> c) {
    for (; c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.isAnnotationPresent(PrimaryKey.class)) {
          f.setAccessible(true);
          return f;
        }
      }
    }
    throw new IllegalArgumentException("No @PrimaryKey field");
  }

  private static byte[] readBytes(DataInputStream in) throws IOException {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return b;
  }

  private static byte[] serialize(Serializable o) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(o);
      out.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new DatabaseException("Cannot store " + o, e);
    }
  }

  private static Object deserialize(byte[] data) {
    try {
      return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
    } catch (Exception e) {
      throw new DatabaseException("Cannot read a stored entity", e);
    }
  }
}
