/*
 * Stand-in for the model-checking framework's runtime view: what a host shows of configurations and transitions.
 */
package plug.core;

import java.util.List;

import plug.core.view.ConfigurationItem;

public interface IRuntimeView<C, T> {
	ITransitionRelation<C, T> getRuntime();

	List<ConfigurationItem> getConfigurationItems(C configuration);

	String getFireableTransitionDescription(T transition);
}
