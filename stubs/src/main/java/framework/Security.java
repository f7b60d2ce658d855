package framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the application framework's security settings of a system: its modules and roles.
 */
public class Security {

	private List modules = new ArrayList();
	private List roles = new ArrayList();

	public void addModule(Module module) {
		modules.add(module);
	}

	public void addRole(Role role) {
		roles.add(role);
	}

	public List getModules() {
		return modules;
	}

	public List getRoles() {
		return roles;
	}
}
