/*
 * Stand-in for the model-checking framework's evaluator of atomic propositions on configurations.
 */
package plug.core;

public interface IAtomicPropositionsEvaluator<C, T> {
	int[] registerAtomicPropositions(String[] propositions);

	boolean[] getAtomicPropositionValuations(C configuration);
}
