/*
 * Stand-in for the model-checking framework's simple state-space manager, in memory.
 */
package plug.statespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import plug.core.IFiredTransition;
import plug.core.IStateSpaceManager;

public class SimpleStateSpaceManager<C, T> implements IStateSpaceManager<C, T>, IGraphAccess<C, T> {
	private boolean fullConfigurations;
	private boolean fullTransitions;
	private final Set<C> known = new HashSet<>();
	private final Map<C, List<IFiredTransition<C, T>>> vertices = new LinkedHashMap<>();
	private final List<C> initialVertices = new ArrayList<>();
	private int transitionCount;

	public void fullConfigurationStorage() {
		fullConfigurations = true;
	}

	public void fullTransitionStorage() {
		fullTransitions = true;
	}

	public boolean addConfiguration(C configuration, boolean initial) {
		if (!known.add(configuration)) {
			return false;
		}
		if (fullConfigurations) {
			vertices.put(configuration, new ArrayList<>());
			if (initial) {
				initialVertices.add(configuration);
			}
		}
		return true;
	}

	public void addTransition(IFiredTransition<C, T> transition) {
		transitionCount++;
		if (fullTransitions && vertices.containsKey(transition.getSource())) {
			vertices.get(transition.getSource()).add(transition);
		}
	}

	public int size() {
		return known.size();
	}

	public int transitionCount() {
		return transitionCount;
	}

	public IGraphAccess<C, T> getGraphView() {
		return this;
	}

	public Collection<C> getVertices() {
		return vertices.keySet();
	}

	public Collection<C> getInitialVertices() {
		return initialVertices;
	}

	public Collection<IFiredTransition<C, T>> getOutgoingEdges(C vertex) {
		return vertices.getOrDefault(vertex, Collections.emptyList());
	}
}
