package framework;

/**
 * Stand-in for the application framework's secured module: a name and the roles, joined by "~",
 * that may use it.
 */
public class Module {

	private String name;
	private String roles;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}
}
