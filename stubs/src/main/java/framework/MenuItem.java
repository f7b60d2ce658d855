package framework;

/**
 * Stand-in for the application framework's menu entry: an application and the roles, joined by
 * "~", that may open it.
 */
public class MenuItem {

	private String id;
	private String prompt;
	private String type;
	private String roles;

	public MenuItem(String id, String prompt, String type, String roles) {
		this.id = id;
		this.prompt = prompt;
		this.type = type;
		this.roles = roles;
	}

	public String getId() {
		return id;
	}

	public String getRoles() {
		return roles;
	}
}
