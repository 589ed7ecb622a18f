/*
 * Stand-in for the model-checking framework's expression of propositional and temporal logic: an
 * operator over operands, or an atom (an atom's text is the code of an atom of the language).
 */
package properties.PropositionalLogic.PropositionalLogicModel;

import java.util.Arrays;
import java.util.List;

public class Expression {
	public static final String ATOM = "atom";

	private final String operator;
	private final List<Expression> operands;
	private final String atom;

	public Expression(String operator, Expression... operands) {
		this.operator = operator;
		this.operands = Arrays.asList(operands);
		this.atom = null;
	}

	private Expression(String atom) {
		this.operator = ATOM;
		this.operands = Arrays.asList();
		this.atom = atom;
	}

	public static Expression atom(String code) {
		return new Expression(code);
	}

	public String getOperator() {
		return operator;
	}

	public List<Expression> getOperands() {
		return operands;
	}

	public String getAtom() {
		return atom;
	}
}
