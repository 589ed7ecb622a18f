/*
 * Stand-in for the model-checking framework's graph view of a state space.
 */
package plug.statespace;

import java.util.Collection;

import plug.core.IFiredTransition;

public interface IGraphAccess<C, T> {
	Collection<C> getVertices();

	Collection<C> getInitialVertices();

	Collection<IFiredTransition<C, T>> getOutgoingEdges(C vertex);
}
