/*
 * Holds one system's code, description and the schedule, status and member counts of its last db
 * refresh, and renders them as a flat system XML element. Dates are rendered through
 * getFormattedDate and counts through the grouped number format. Because the class is named
 * System, within this package an unqualified System means this class, so the JDK's System has to
 * be written as java.lang.System here.
 */
package oracle.rat.tfa.tnt.provision;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * represents a system
 */
public class System
{

    private String systemCode;

    private String description;

    /**
     * When the next db refresh is due.
     */
    private Date nextDbRefreshTime;

    private Date lastDbRefreshStartTime;

    private Date lastDbRefreshFinishTime;

    /**
     * Free-text status of the last refresh, copied as stored.
     */
    private String lastDbRefreshStatus;

    private String lastDbRefreshError;

    private long lastDbRefreshTotalMembers;

    private long lastDbRefreshDeletedMembers;

    private long lastDbRefreshAddedMembers;

    /**
     * Rendered with a percent format, so the value is expected as a fraction: 0.25 shows as 25%.
     */
    private double lastDbRefreshChangePercent;

    private long lastDbRefreshGroupCount;

    /**
     * Counts how many groups of the last refresh went over some threshold; the threshold is not
     * held here.
     */
    private long lastDbRefreshGroupOverThreshold;

    /**
     * Groups digits in threes, so 1234567 renders as 1,234,567, with the separator taken from the
     * default locale.
     */
    private DecimalFormat format = new DecimalFormat("###,###,###");

    /**
     * The default percent instance multiplies by 100 and shows no fraction digits, so 0.0525
     * renders as 5%.
     */
    private NumberFormat percentFormat = NumberFormat.getPercentInstance();

    public String getSystemCode()
    {
        return systemCode;
    }

    public void setSystemCode(String systemCode)
    {
        this.systemCode = systemCode;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Date getNextDbRefreshTime()
    {
        return nextDbRefreshTime;
    }

    public void setNextDbRefreshTime(Date nextDbRefreshTime)
    {
        this.nextDbRefreshTime = nextDbRefreshTime;
    }

    public Date getLastDbRefreshStartTime()
    {
        return lastDbRefreshStartTime;
    }

    public void setLastDbRefreshStartTime(Date lastDbRefreshStartTime)
    {
        this.lastDbRefreshStartTime = lastDbRefreshStartTime;
    }

    public Date getLastDbRefreshFinishTime()
    {
        return lastDbRefreshFinishTime;
    }

    public void setLastDbRefreshFinishTime(Date lastDbRefreshFinishTime)
    {
        this.lastDbRefreshFinishTime = lastDbRefreshFinishTime;
    }

    public String getLastDbRefreshStatus()
    {
        return lastDbRefreshStatus;
    }

    public void setLastDbRefreshStatus(String lastDbRefreshStatus)
    {
        this.lastDbRefreshStatus = lastDbRefreshStatus;
    }

    public String getLastDbRefreshError()
    {
        return lastDbRefreshError;
    }

    public void setLastDbRefreshError(String lastDbRefreshError)
    {
        this.lastDbRefreshError = lastDbRefreshError;
    }

    public long getLastDbRefreshTotalMembers()
    {
        return lastDbRefreshTotalMembers;
    }

    public void setLastDbRefreshTotalMembers(long lastDbRefreshTotalMembers)
    {
        this.lastDbRefreshTotalMembers = lastDbRefreshTotalMembers;
    }

    public long getLastDbRefreshDeletedMembers()
    {
        return lastDbRefreshDeletedMembers;
    }

    public void setLastDbRefreshDeletedMembers(long lastDbRefreshDeletedMembers)
    {
        this.lastDbRefreshDeletedMembers = lastDbRefreshDeletedMembers;
    }

    public long getLastDbRefreshAddedMembers()
    {
        return lastDbRefreshAddedMembers;
    }

    public void setLastDbRefreshAddedMembers(long lastDbRefreshAddedMembers)
    {
        this.lastDbRefreshAddedMembers = lastDbRefreshAddedMembers;
    }

    public double getLastDbRefreshPercentChange()
    {
        return lastDbRefreshChangePercent;
    }

    public void setLastDbRefreshPercentChange(double lastDbRefreshChangePercent)
    {
        this.lastDbRefreshChangePercent = lastDbRefreshChangePercent;
    }

    public long getLastDbRefreshGroupCount()
    {
        return lastDbRefreshGroupCount;
    }

    public void setLastDbRefreshGroupCount(long lastDbRefreshGroupCount)
    {
        this.lastDbRefreshGroupCount = lastDbRefreshGroupCount;
    }

    public long getLastDbRefreshGroupsOverThreshold()
    {
        return lastDbRefreshGroupOverThreshold;
    }

    public void setLastDbRefreshGroupsOverThreshold(long lastDbRefreshGroupOverThreshold)
    {
        this.lastDbRefreshGroupOverThreshold = lastDbRefreshGroupOverThreshold;
    }

    /**
     * Elements are written in a fixed order, text fields first, then the dates, then the counts
     * and the change percent. Null text fields and null dates reach renderElement as null, while
     * the long and double fields are never null and render as 0 or 0% when unset.
     */
    public String renderXML()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("<system>");

        StringUtils.renderElement("system_code", systemCode, sb);
        StringUtils.renderElement("description", description, sb);
        StringUtils.renderElement("last_db_refresh_status", lastDbRefreshStatus, sb);
        StringUtils.renderElement("last_db_refresh_error", lastDbRefreshError, sb);
        StringUtils.renderElement("next_db_refresh_time",
                                  getFormattedDate(nextDbRefreshTime),
                                  sb);
        StringUtils.renderElement("last_db_refresh_start_time",
                                  getFormattedDate(lastDbRefreshStartTime),
                                  sb);
        StringUtils.renderElement("last_db_refresh_finish_time",
                                  getFormattedDate(lastDbRefreshFinishTime),
                                  sb);
        // The counts are formatted before rendering, so the XML carries grouped strings such as
        // 1,234 rather than raw numbers.
        StringUtils.renderElement("last_db_refresh_total_members",
                                  format.format(lastDbRefreshTotalMembers),
                                  sb);
        StringUtils.renderElement("last_db_refresh_deleted_members",
                                  format.format(lastDbRefreshDeletedMembers),
                                  sb);
        StringUtils.renderElement("last_db_refresh_added_members",
                                  format.format(lastDbRefreshAddedMembers),
                                  sb);
        StringUtils.renderElement("last_db_refresh_group_count",
                                  format.format(lastDbRefreshGroupCount),
                                  sb);
        StringUtils.renderElement("last_db_refresh_groups_over_threshold",
                                  format.format(lastDbRefreshGroupOverThreshold),
                                  sb);
        StringUtils.renderElement("last_db_refresh_change_percent",
                                  percentFormat.format(lastDbRefreshChangePercent),
                                  sb);
        sb.append("</system>");

        return sb.toString();
    }

    /**
     * Returns null for a null date, so callers pass the missing value on rather than a formatted
     * string.
     */
    public static String getFormattedDate(Date dt)
    {

        if (dt == null)
            return null;

        // The pattern gives a two-digit day, the short month name, a two-digit year and 24-hour
        // time; a new formatter is made for each call and uses the default locale and time zone.
        return new SimpleDateFormat("dd-MMM-yy" + " " + "HH:mm").format(dt);
    }

}
