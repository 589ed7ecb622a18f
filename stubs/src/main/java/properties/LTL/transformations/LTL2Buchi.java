/*
 * Stand-in for the model-checking framework's LTL to Büchi conversion. It hands the negation of the formula
 * on to spin (spin -f, Debian's package spin), atoms renamed p0, p1..., and reads back its never
 * claim: the automaton of the runs that violate the formula. The never claim is written to the
 * writer given.
 */
package properties.LTL.transformations;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;
import properties.LTL.parser.Parser;
import properties.PropositionalLogic.PropositionalLogicModel.Expression;

public class LTL2Buchi {
	private static final Pattern LABEL = Pattern.compile("^(\\w+):$");
	private static final Pattern OPTION = Pattern.compile("^:: (?:atomic \\{ )?(.*?) -> (?:goto (\\w+)|assert.*)$");
	private static final Pattern ATOM = Pattern.compile("\\bp(\\d+)\\b");

	private final PrintWriter writer;

	public LTL2Buchi(PrintWriter writer) {
		this.writer = writer;
	}

	public BuchiDeclaration convert(Expression formula) {
		List<String> atoms = new ArrayList<>();
		String spinFormula = "!(" + toSpin(formula, atoms) + ")";
		String neverClaim;
		try {
			Process spin = new ProcessBuilder("spin", "-f", spinFormula).redirectErrorStream(true).start();
			neverClaim = new String(spin.getInputStream().readAllBytes());
			if (spin.waitFor() != 0 || !neverClaim.startsWith("never")) {
				throw new IllegalStateException("LTL2Buchi: spin -f " + spinFormula + " failed: " + neverClaim);
			}
		} catch (IOException e) {
			throw new IllegalStateException("LTL2Buchi: cannot run spin (" + e.getMessage() + ")", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("LTL2Buchi: interrupted", e);
		}
		writer.print(neverClaim);
		writer.flush();
		return readNeverClaim(neverClaim, atoms);
	}

	private static String toSpin(Expression expression, List<String> atoms) {
		List<Expression> operands = expression.getOperands();
		switch (expression.getOperator()) {
		case Expression.ATOM:
			if (!atoms.contains(expression.getAtom())) {
				atoms.add(expression.getAtom());
			}
			return "p" + atoms.indexOf(expression.getAtom());
		case "true":
		case "false":
			return expression.getOperator();
		default:
			if (operands.size() == 1) {
				return expression.getOperator() + " (" + toSpin(operands.get(0), atoms) + ")";
			}
			return "(" + toSpin(operands.get(0), atoms) + ") " + expression.getOperator() + " (" + toSpin(operands.get(1), atoms) + ")";
		}
	}

	private static BuchiDeclaration readNeverClaim(String neverClaim, List<String> atoms) {
		BuchiDeclaration automaton = new BuchiDeclaration(atoms);
		Map<String, String> states = new HashMap<>();
		List<String[]> transitions = new ArrayList<>();
		String state = null;
		boolean accepting = false;
		boolean labels = false;
		for (String line : neverClaim.split("\n")) {
			line = line.trim();
			Matcher label = LABEL.matcher(line);
			if (label.matches()) {
				// consecutive labels name one state
				if (!labels) {
					state = label.group(1);
					accepting = false;
				}
				states.put(label.group(1), state);
				accepting |= label.group(1).contains("accept");
				automaton.addState(state, accepting);
				labels = true;
				continue;
			}
			labels = false;
			Matcher option = OPTION.matcher(line);
			if (option.matches()) {
				transitions.add(new String[] { state, option.group(1), option.group(2) != null ? option.group(2) : "accept_all" });
			} else if (line.startsWith("skip")) {
				transitions.add(new String[] { state, "(1)", state });
			}
		}
		for (String[] transition : transitions) {
			automaton.addTransition(new BuchiDeclaration.Transition(transition[0], guard(transition[1], atoms), states.get(transition[2])));
		}
		return automaton;
	}

	private static Expression guard(String spinGuard, List<String> atoms) {
		Matcher atom = ATOM.matcher(spinGuard.replace("(1)", "(true)").replace("(0)", "(false)"));
		StringBuilder guard = new StringBuilder();
		while (atom.find()) {
			atom.appendReplacement(guard, Matcher.quoteReplacement("|" + atoms.get(Integer.parseInt(atom.group(1))) + "|"));
		}
		atom.appendTail(guard);
		return Parser.parseExpression(guard.toString());
	}
}
