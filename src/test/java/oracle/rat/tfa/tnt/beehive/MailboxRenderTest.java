/*
 * Maps rows into Folder and EmailRecipient through their result-set mappers and checks what they
 * render. Rows come from JdbcQuery over a literal SELECT that returns the bound values, so each
 * test fixes every column exactly. Folder renders one element as XML and one table row as HTML;
 * EmailRecipient.renderXML groups a whole list.
 */
package oracle.rat.tfa.tnt.beehive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import oracle.rat.tfa.tnt.examples.StandIns;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.iResultSetMapper;

import org.junit.jupiter.api.Test;

class MailboxRenderTest {

  /**
   * One row of six bound values as varchar; joining copies with union all gives one more row per
   * copy, each using the next six values in order.
   */
  private static final String ROW = "select cast(? as varchar(99)), cast(? as varchar(99)), cast(? as varchar(99)), "
    + "cast(? as varchar(99)), cast(? as varchar(99)), cast(? as varchar(99)) from dual";

  @Test
  void foldersAndRecipientsMappedFromRowsRender() throws Exception {
    // Values per folder are name, count, size, source, visibility and container type.
    List folders = rows(ROW + " union all " + ROW, new String[] {"/Inbox & more", "1234567", "1234.5", "server",
      "visible", "mail", "Drafts", "3", "1", "server", "hidden", "mail"}, new FolderResultSetMapper());
    Folder inbox = (Folder) folders.get(0);
    // The ampersand is escaped, the count gets thousands separators and the size gets separators
    // plus MB.
    assertEquals("<folder><name>/Inbox &amp; more</name><message_count>1,234,567</message_count>"
      + "<folder_size>1,234.5 MB</folder_size><source>server</source><visibility>visible</visibility>"
      + "<container_type>mail</container_type></folder>", inbox.renderXML());
    assertEquals("<tr><td align=\"left\" >/Inbox &amp; more</td><td align=\"right\" >1,234,567</td>"
      + "<td align=\"right\" >1,234.5 MB</td></tr>", inbox.renderHTML());
    // The hidden folder renders to nothing in both forms.
    assertEquals("", ((Folder) folders.get(1)).renderXML() + ((Folder) folders.get(1)).renderHTML());

    List recipients = rows(ROW + " union all " + ROW + " union all " + ROW, new String[] {
      "E1", "a@example.com", "delivered", "g", "", "", "E1", "b@example.com", "Delivered-Local", "g", "", "",
      "E2", "c@example.com", "failed", "g", "", ""}, new EmailRecipientResultSetMapper());
    String xml = EmailRecipient.renderXML(recipients);
    // The total counts delivered recipients across all groups: the one delivered and the one
    // Delivered-Local give 2, and the failed one adds nothing.
    assertTrue(xml.startsWith("<groups><group>") && xml.endsWith(
      "<group><eid>total</eid><status>delivered</status><count>2</count></group></groups>"), xml);
    assertTrue(xml.contains("<group><eid>E1</eid><status>Delivered-Local</status><count>1</count></group>"), xml);
    assertTrue(xml.contains("<group><eid>E2</eid><status>failed</status><count>1</count></group>"), xml);
    // A null list renders empty groups.
    assertEquals("<groups></groups>", EmailRecipient.renderXML(null));
  }

  @Test
  void recipientWithAnEmptyStatusRendersAnEmptyStatus() throws Exception {
    List recipients = rows(ROW, new String[] {"E1", "a@example.com", "", "g", "", ""}, new EmailRecipientResultSetMapper());
    // An empty status forms its own group and does not count toward the delivered total, which
    // stays 0.
    assertEquals("<groups><group><eid>E1</eid><status></status><count>1</count></group>"
      + "<group><eid>total</eid><status>delivered</status><count>0</count></group></groups>",
      EmailRecipient.renderXML(recipients));
  }

  private static List rows(String sql, String[] values, iResultSetMapper mapper) throws Exception {
    Properties props = new Properties();
    // Fills props with a data source named mail and loads no scripts.
    StandIns.database(props, "mail", "mail", new String[0]);
    return new JdbcQuery().query(DatabaseUtils.getDataSource(props, "mail").getConnection(), sql, values, "rows",
      mapper, false);
  }
}
