package oracle.rat.tfa.entity;

import java.io.Serializable;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** A user or group (userType "USER" or "GROUP") and whether it may use TFA. */
@Entity
public class TFAUser implements Serializable {

  @PrimaryKey
  private String userName;
  private String userType;
  private boolean allowed;

  public TFAUser(String userName, String userType, boolean allowed) {
    this.userName = userName;
    this.userType = userType;
    this.allowed = allowed;
  }

  public String getUserName() {
    return userName;
  }

  public String getUserType() {
    return userType;
  }

  public boolean isAllowed() {
    return allowed;
  }

  public void setAllowed(boolean allowed) {
    this.allowed = allowed;
  }
}
