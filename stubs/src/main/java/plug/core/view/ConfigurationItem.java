/*
 * Stand-in for the model-checking framework's configuration item: one node of a configuration shown as a tree.
 */
package plug.core.view;

import java.util.List;

public class ConfigurationItem {
	private final String name;
	private final List<ConfigurationItem> children;

	public ConfigurationItem(String name, List<ConfigurationItem> children) {
		this.name = name;
		this.children = children;
	}

	public String getName() {
		return name;
	}

	public List<ConfigurationItem> getChildren() {
		return children;
	}
}
