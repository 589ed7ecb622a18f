/*
 * Stand-in for the model-checking framework's event of a transition fired by an explorer.
 */
package plug.events;

import plug.core.IFiredTransition;

public class FiredEvent {
	private final IFiredTransition<?, ?> transition;

	public FiredEvent(IFiredTransition<?, ?> transition) {
		this.transition = transition;
	}

	public IFiredTransition<?, ?> getTransition() {
		return transition;
	}
}
