/*
 * Stand-in for the model-checking framework's configuration item: one node of a configuration shown as a tree.
 */
package plug.core.view;

import java.util.List;

public class ConfigurationItem {
	private final String type;
	private final String name;
	private final List<ConfigurationItem> children;

	public ConfigurationItem(String type, String name, List<ConfigurationItem> children) {
		this.type = type;
		this.name = name;
		this.children = children;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public List<ConfigurationItem> getChildren() {
		return children;
	}
}
