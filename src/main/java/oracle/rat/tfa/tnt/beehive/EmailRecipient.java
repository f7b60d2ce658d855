/*
 * Holds one mail recipient's EID, resolved address, delivery status and group name, as filled in
 * by EmailRecipientResultSetMapper, and summarises a list of them as XML. renderXML tallies
 * recipients per EID and status pair and adds a total of delivered recipients.
 */
package oracle.rat.tfa.tnt.beehive;

import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.tnt.HashCounter;
import oracle.rat.tfa.tnt.util.StringUtils;

public class EmailRecipient {

  private String eid;
  private String resolvedAddress;
  private String deliveryStatus;
  private String groupName;

  public EmailRecipient() {
    super();
  }

  public String getEID() {
    // A null EID reads as "unknown", so in renderXML all recipients without an EID share one
    // group.
    return eid == null ? "unknown" : eid;
  }

  public String getResolvedAddress() {
    return resolvedAddress;
  }

  public String getDeliveryStatus() {
    return deliveryStatus;
  }

  public String getGroupName() {
      return groupName;
  }

  public void setEID(String eid) {
    this.eid = eid;
  }

  public void setResolvedAddress(String resolvedAddress) {
    this.resolvedAddress = resolvedAddress;
  }

  public void setDeliveryStatus(String deliveryStatus) {
    this.deliveryStatus = deliveryStatus;
  }

  public void setGroupName(String groupName) {
      this.groupName = groupName;
  }

  /**
   * A null list yields just "<groups></groups>", and an empty list does too, since the total row
   * is only added after at least one group row. Example: recipients E1 delivered, E1 delivered and
   * E2 failed give rows E1/delivered/2, E2/failed/1 and total/delivered/2, in the counter's key
   * order.
   */
  public static String renderXML(List recipients) {
      StringBuffer sb = new StringBuffer();
      int totalDelivered = 0;
      int summaryRowCount = 0;

      sb.append("<groups>");
      if (recipients != null) {
          HashCounter counter = new HashCounter();
          for (Iterator iter = recipients.iterator(); iter.hasNext();) {
              EmailRecipient recipient = (EmailRecipient) iter.next();
              String status = recipient.getDeliveryStatus();
              // "~" joins EID and status, e.g. "E1~delivered" splits back into eid "E1" and status
              // "delivered". A null status becomes the text "null"; an empty one stays an empty token.
              String key = recipient.getEID() + "~" + status;
              counter.increment(key);
              // Any status starting with "delivered" in any case counts toward the total, even
              // when its group row shows a longer text.
              if (StringUtils.hasValue(status) && status.toLowerCase().startsWith("delivered")) {
                  totalDelivered++;
              }

          }

          for (Iterator iter = counter.keySet().iterator(); iter.hasNext();) {
              sb.append("<group>");
              String key = (String) iter.next();
              String[] parms = org.apache.commons.lang.StringUtils.splitPreserveAllTokens(key, "~");
              StringUtils.renderElement("eid", parms[0], sb);
              StringUtils.renderElement("status", parms[1], sb);
              StringUtils.renderElement("count", Integer.toString(counter.getCount(key)), sb);
              sb.append("</group>");
              summaryRowCount++;
          }
          if (summaryRowCount > 0) {
              sb.append("<group>");
              StringUtils.renderElement("eid", "total", sb);
              StringUtils.renderElement("status", "delivered", sb);
              StringUtils.renderElement("count", Integer.toString(totalDelivered), sb);
              sb.append("</group>");
          }
      }
      sb.append("</groups>");
      return sb.toString();
  }

}
