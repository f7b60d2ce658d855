package framework;

/**
 * Stand-in for the application framework's menu: a name, a summary and its items in order.
 */
public class Menu {

	private String name;
	private String summary;
	private MenuItem[] items = new MenuItem[0];

	public void setName(String name) {
		this.name = name;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public MenuItem[] getItems() {
		return items;
	}

	public void setItems(MenuItem[] items) {
		this.items = items;
	}
}
