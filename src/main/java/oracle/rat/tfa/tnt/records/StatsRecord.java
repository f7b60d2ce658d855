/*
 * Carries one statistic, set once through the constructor and read through getters, with no
 * setters. Any key string may be null; DefaultStatsRecorder matches null keys with "is null" and
 * stores them as null. The date must not be null there, because the recorder reads it through
 * toString. Detail and value are not part of the key, so recording the same key again replaces
 * them.
 */
package oracle.rat.tfa.tnt.records;

import java.sql.Date;

/**
 * One counted statistic, named by its place in the service, component, subcomponent and metric
 * hierarchy, for a host and a counted name, on a date.
 */
public class StatsRecord {

  private String service;
  private String component;
  private String subcomponent;
  private String metric;
  private String host;
  private String name;
  private String detail;
  private Date date;
  private int value;

  public StatsRecord(String service, String component, String subcomponent, String metric, String host,
      String name, String detail, Date date, int value) {
    this.service = service;
    this.component = component;
    this.subcomponent = subcomponent;
    this.metric = metric;
    this.host = host;
    this.name = name;
    this.detail = detail;
    this.date = date;
    this.value = value;
  }

  public String getService() {
    return service;
  }

  public String getComponent() {
    return component;
  }

  public String getSubcomponent() {
    return subcomponent;
  }

  public String getMetric() {
    return metric;
  }

  public String getHost() {
    return host;
  }

  public String getName() {
    return name;
  }

  public String getDetail() {
    return detail;
  }

  public Date getDate() {
    return date;
  }

  public int getValue() {
    return value;
  }
}
