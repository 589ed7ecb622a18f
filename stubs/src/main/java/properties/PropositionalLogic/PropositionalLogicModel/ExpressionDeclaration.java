/*
 * Stand-in for the model-checking framework's declaration of an expression.
 */
package properties.PropositionalLogic.PropositionalLogicModel;

public class ExpressionDeclaration {
	private final Expression expression;

	public ExpressionDeclaration(Expression expression) {
		this.expression = expression;
	}

	public Expression getExpression() {
		return expression;
	}
}
