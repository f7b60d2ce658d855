package framework;

import java.util.Date;
import java.util.Vector;

/**
 * Stand-in for the application framework's security role: a named role with its members.
 */
public class Role {

	private String name;
	private String source;
	private String description;
	private Date lastRefreshedDate;
	private Vector members = new Vector();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLastRefreshedDate(Date lastRefreshedDate) {
		this.lastRefreshedDate = lastRefreshedDate;
	}

	public void addMember(Member member) {
		members.add(member);
	}

	/**
	 * @return the Members added, in order.
	 */
	public Vector getMembers() {
		return members;
	}
}
