/*
 * Stand-in for the model-checking framework's LTL parser. A block is formulas separated by ';'. Atoms are
 * written between | bars; operators, loosest first: <-> and -> (right), ||, &&, U and R, then
 * !, [] (always), <> (eventually); true, false and parentheses.
 */
package properties.LTL.parser;

import java.util.ArrayList;
import java.util.List;

import properties.PropositionalLogic.PropositionalLogicModel.DeclarationBlock;
import properties.PropositionalLogic.PropositionalLogicModel.Expression;
import properties.PropositionalLogic.PropositionalLogicModel.ExpressionDeclaration;

public final class Parser {
	private final String text;
	private int position;

	private Parser(String text) {
		this.text = text;
	}

	public static DeclarationBlock parseBlock(String text) {
		List<ExpressionDeclaration> declarations = new ArrayList<>();
		Parser parser = new Parser(text);
		while (parser.skipBlanks() < text.length()) {
			declarations.add(new ExpressionDeclaration(parser.parseBinary(0)));
			if (parser.skipBlanks() < text.length() && !parser.accept(";")) {
				throw parser.error("';' expected");
			}
		}
		return new DeclarationBlock(declarations);
	}

	public static Expression parseExpression(String text) {
		Parser parser = new Parser(text);
		Expression expression = parser.parseBinary(0);
		if (parser.skipBlanks() < text.length()) {
			throw parser.error("end expected");
		}
		return expression;
	}

	private static final String[][] BINARY = { { "<->", "->" }, { "||" }, { "&&" }, { "U", "R" } };

	private Expression parseBinary(int level) {
		if (level == BINARY.length) {
			return parseUnary();
		}
		Expression left = parseBinary(level + 1);
		for (String operator : BINARY[level]) {
			if (accept(operator)) {
				Expression right = level == 0 ? parseBinary(0) : parseBinary(level);
				return new Expression(operator, left, right);
			}
		}
		return left;
	}

	private Expression parseUnary() {
		for (String operator : new String[] { "!", "[]", "<>" }) {
			if (accept(operator)) {
				return new Expression(operator, parseUnary());
			}
		}
		if (accept("(")) {
			Expression expression = parseBinary(0);
			if (!accept(")")) {
				throw error("')' expected");
			}
			return expression;
		}
		if (accept("|")) {
			int end = text.indexOf('|', position);
			if (end < 0) {
				throw error("'|' expected");
			}
			String atom = text.substring(position, end).trim();
			position = end + 1;
			return Expression.atom(atom);
		}
		for (String constant : new String[] { "true", "false" }) {
			if (accept(constant)) {
				return new Expression(constant);
			}
		}
		throw error("formula expected");
	}

	private int skipBlanks() {
		while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
			position++;
		}
		return position;
	}

	private boolean accept(String token) {
		skipBlanks();
		if (text.startsWith(token, position)) {
			position += token.length();
			return true;
		}
		return false;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("LTL parser: " + message + " at " + position + " in \"" + text + "\"");
	}
}
