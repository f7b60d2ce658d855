package framework.ldap;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Stand-in for the application framework's LDAP group: reads a group entry and the entries its
 * uniquemember values name. An entry with a mail is a member; an entry with uniquemember values
 * is a nested group whose members join under that group's name. Names that lead to no entry are
 * left out.
 */
public class LDAPGroup {

	private String name;
	private Vector members = new Vector();

	/**
	 * @throws NameNotFoundException when the group itself is not in the directory.
	 */
	public LDAPGroup(DirContext ctx, String dn) throws NamingException {
		Set visited = new HashSet();
		visited.add(dn.toLowerCase());
		Attributes group = ctx.getAttributes(dn, new String[] {"cn", "uniquemember"});
		name = group.get("cn") == null ? dn : (String) group.get("cn").get();
		addMembers(ctx, group.get("uniquemember"), null, visited);
	}

	private void addMembers(DirContext ctx, Attribute uniqueMembers, String subGroup, Set visited) throws NamingException {
		if (uniqueMembers == null) {
			return;
		}
		for (NamingEnumeration e = uniqueMembers.getAll(); e.hasMore();) {
			String memberDN = (String) e.next();
			if (!visited.add(memberDN.toLowerCase())) {
				continue;
			}
			Attributes entry;
			try {
				entry = ctx.getAttributes(memberDN, new String[] {"cn", "mail", "uniquemember"});
			} catch (NameNotFoundException gone) {
				continue;
			}
			if (entry.get("uniquemember") != null) {
				addMembers(ctx, entry.get("uniquemember"), entry.get("cn") == null ? memberDN : (String) entry.get("cn").get(), visited);
			} else if (entry.get("mail") != null) {
				members.add(new LDAPGroupMember((String) entry.get("mail").get(), subGroup));
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the LDAPGroupMembers, in the order the directory gave them.
	 */
	public Vector getMembers() {
		return members;
	}
}
