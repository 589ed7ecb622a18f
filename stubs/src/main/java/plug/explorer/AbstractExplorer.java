/*
 * Stand-in for the model-checking framework's explorer: walks a runtime's state space into a manager.
 */
package plug.explorer;

import plug.core.IStateSpaceManager;
import plug.core.ITransitionRelation;
import plug.events.Announcer;

public abstract class AbstractExplorer<C, T> {
	protected final ITransitionRelation<C, T> runtime;
	protected final IStateSpaceManager<C, T> stateSpaceManager;
	private final Announcer announcer = new Announcer();

	protected AbstractExplorer(ITransitionRelation<C, T> runtime, IStateSpaceManager<C, T> stateSpaceManager) {
		this.runtime = runtime;
		this.stateSpaceManager = stateSpaceManager;
	}

	public Announcer getAnnouncer() {
		return announcer;
	}

	public abstract void execute();
}
