/*
 * Stand-in for the model-checking framework's fired transition with one target.
 */
package plug.core;

import java.util.Collection;
import java.util.Collections;

public class FiredTransition<C, T> implements IFiredTransition<C, T> {
	private final C source;
	private final T action;
	private final C target;

	public FiredTransition(C source, T action, C target) {
		this.source = source;
		this.action = action;
		this.target = target;
	}

	public C getSource() {
		return source;
	}

	public T getAction() {
		return action;
	}

	public Collection<C> getTargets() {
		return Collections.singletonList(target);
	}
}
