/*
 * Stand-in for the model-checking framework's state-space manager: the configurations and transitions reached.
 */
package plug.core;

import plug.statespace.IGraphAccess;

public interface IStateSpaceManager<C, T> {
	/** Keeps the configurations for the graph view (without it they are only told apart). */
	void fullConfigurationStorage();

	/** Keeps the transitions for the graph view (without it they are only counted). */
	void fullTransitionStorage();

	/** Adds a configuration; false if it was there already. */
	boolean addConfiguration(C configuration, boolean initial);

	void addTransition(IFiredTransition<C, T> transition);

	int size();

	int transitionCount();

	IGraphAccess<C, T> getGraphView();
}
