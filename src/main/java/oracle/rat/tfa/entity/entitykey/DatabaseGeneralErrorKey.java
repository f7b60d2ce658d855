package oracle.rat.tfa.entity.entitykey;

import java.io.Serializable;

/** Key of a DatabaseGeneralError: the host, file, time and line it was found at. */
public class DatabaseGeneralErrorKey implements Serializable {

  private final String key;

  public DatabaseGeneralErrorKey(String key) {
    this.key = key;
  }

  public boolean equals(Object o) {
    return o instanceof DatabaseGeneralErrorKey && ((DatabaseGeneralErrorKey) o).key.equals(key);
  }

  public int hashCode() {
    return key.hashCode();
  }
}
