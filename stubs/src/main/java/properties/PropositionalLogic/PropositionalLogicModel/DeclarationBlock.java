/*
 * Stand-in for the model-checking framework's block of declarations.
 */
package properties.PropositionalLogic.PropositionalLogicModel;

import java.util.List;

public class DeclarationBlock {
	private final List<ExpressionDeclaration> declarations;

	public DeclarationBlock(List<ExpressionDeclaration> declarations) {
		this.declarations = declarations;
	}

	public List<ExpressionDeclaration> getDeclarations() {
		return declarations;
	}
}
