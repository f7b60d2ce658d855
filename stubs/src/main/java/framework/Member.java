package framework;

/**
 * Stand-in for the application framework's role member: a user known by email.
 */
public class Member {

	private String email;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
