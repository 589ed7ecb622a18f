/*
 * Stand-in for the model-checking framework's breadth-first explorer: announces a ConfigurationExpandedEvent for
 * each configuration reached and a FiredEvent for each transition fired.
 */
package plug.explorer;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

import plug.core.IFiredTransition;
import plug.core.IStateSpaceManager;
import plug.core.ITransitionRelation;
import plug.events.ConfigurationExpandedEvent;
import plug.events.FiredEvent;

public class BFSExplorer<C, T> extends AbstractExplorer<C, T> {

	public BFSExplorer(ITransitionRelation<C, T> runtime, IStateSpaceManager<C, T> stateSpaceManager) {
		super(runtime, stateSpaceManager);
	}

	@Override
	public void execute() {
		Deque<C> open = new ArrayDeque<>();
		for (C initial : runtime.initialConfigurations()) {
			if (stateSpaceManager.addConfiguration(initial, true)) {
				open.add(initial);
			}
		}
		while (!open.isEmpty()) {
			C source = open.poll();
			Collection<T> fireables = runtime.fireableTransitionsFrom(source);
			getAnnouncer().announce(new ConfigurationExpandedEvent(fireables.size()));
			for (T transition : fireables) {
				IFiredTransition<C, T> fired = runtime.fireOneTransition(source, transition);
				for (C target : fired.getTargets()) {
					if (stateSpaceManager.addConfiguration(target, false)) {
						open.add(target);
					}
				}
				stateSpaceManager.addTransition(fired);
				getAnnouncer().announce(new FiredEvent());
			}
		}
	}
}
