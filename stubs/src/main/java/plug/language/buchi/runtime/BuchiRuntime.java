/*
 * Stand-in for the model-checking framework's Büchi runtime: the automaton's steps, each guard evaluated on the
 * valuation of the atoms.
 */
package plug.language.buchi.runtime;

import java.util.ArrayList;
import java.util.List;

import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;
import properties.PropositionalLogic.PropositionalLogicModel.Expression;

public class BuchiRuntime {
	private final BuchiDeclaration automaton;

	public BuchiRuntime(BuchiDeclaration automaton) {
		this.automaton = automaton;
	}

	public String getInitialState() {
		return automaton.getInitialState();
	}

	public boolean isAccepting(String state) {
		return automaton.getAcceptingStates().contains(state);
	}

	public List<String> getAtoms() {
		return automaton.getAtoms();
	}

	/** The states reached from a state when the atoms, in getAtoms order, have the values given. */
	public List<String> next(String state, boolean[] valuation) {
		List<String> targets = new ArrayList<>();
		for (BuchiDeclaration.Transition transition : automaton.getTransitions()) {
			if (transition.getSource().equals(state) && evaluate(transition.getGuard(), valuation)) {
				targets.add(transition.getTarget());
			}
		}
		return targets;
	}

	private boolean evaluate(Expression guard, boolean[] valuation) {
		List<Expression> operands = guard.getOperands();
		switch (guard.getOperator()) {
		case Expression.ATOM:
			return valuation[getAtoms().indexOf(guard.getAtom())];
		case "true":
			return true;
		case "false":
			return false;
		case "!":
			return !evaluate(operands.get(0), valuation);
		case "&&":
			return evaluate(operands.get(0), valuation) && evaluate(operands.get(1), valuation);
		case "||":
			return evaluate(operands.get(0), valuation) || evaluate(operands.get(1), valuation);
		default:
			throw new IllegalArgumentException("Buchi runtime: " + guard.getOperator() + " in a guard");
		}
	}
}
