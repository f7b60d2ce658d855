package framework.ldap;

/**
 * Stand-in for the application framework's LDAP group member: the member's mail and, for a
 * member found in a nested group, that group's name.
 */
public class LDAPGroupMember {

	private String email;
	private String group;

	public LDAPGroupMember(String email, String group) {
		this.email = email;
		this.group = group;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * @return the nested group the member was found in, null for a direct member.
	 */
	public String getGroup() {
		return group;
	}
}
