package oracle.rat.tfa.entity;

import java.io.Serializable;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** The cookie a host was given when it joined. */
@Entity
public class TFACookie implements Serializable {

  @PrimaryKey
  private String host;
  private String cookie;

  public TFACookie(String host) {
    this.host = host;
  }

  public String getCookie() {
    return cookie;
  }

  public void setCookie(String cookie) {
    this.cookie = cookie;
  }
}
