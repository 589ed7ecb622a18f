/*
 * Stand-in for the model-checking framework's Büchi automaton: states, the initial one, the accepting
 * ones, and transitions guarded by expressions over atoms.
 */
package properties.BuchiAutomata.BuchiAutomataModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import properties.PropositionalLogic.PropositionalLogicModel.Expression;

public class BuchiDeclaration {

	public static class Transition {
		private final String source;
		private final Expression guard;
		private final String target;

		public Transition(String source, Expression guard, String target) {
			this.source = source;
			this.guard = guard;
			this.target = target;
		}

		public String getSource() {
			return source;
		}

		public Expression getGuard() {
			return guard;
		}

		public String getTarget() {
			return target;
		}
	}

	private final Set<String> acceptingStates = new LinkedHashSet<>();
	private final List<Transition> transitions = new ArrayList<>();
	private final List<String> atoms;
	private String initialState;

	public BuchiDeclaration(List<String> atoms) {
		this.atoms = atoms;
	}

	public void addState(String state, boolean accepting) {
		if (initialState == null) {
			initialState = state;
		}
		if (accepting) {
			acceptingStates.add(state);
		}
	}

	public void addTransition(Transition transition) {
		transitions.add(transition);
	}

	public String getInitialState() {
		return initialState;
	}

	public Set<String> getAcceptingStates() {
		return acceptingStates;
	}

	public List<Transition> getTransitions() {
		return transitions;
	}

	public List<String> getAtoms() {
		return atoms;
	}
}
