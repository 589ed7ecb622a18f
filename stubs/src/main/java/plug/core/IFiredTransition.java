/*
 * Stand-in for the model-checking framework's fired transition: a source, the transition fired, its targets.
 */
package plug.core;

import java.util.Collection;

public interface IFiredTransition<C, T> {
	C getSource();

	T getAction();

	Collection<C> getTargets();
}
