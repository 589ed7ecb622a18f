/*
 * Stand-in for the model-checking framework's runtime: a model's semantics as initial configurations, fireable
 * transitions and their firing, with the evaluator of its atomic propositions.
 */
package plug.core;

import java.util.Collection;
import java.util.Set;

public interface ITransitionRelation<C, T> {
	Set<C> initialConfigurations();

	Collection<T> fireableTransitionsFrom(C source);

	IFiredTransition<C, T> fireOneTransition(C source, T transition);

	IAtomicPropositionsEvaluator<C, T> getAtomicPropositionEvaluator();
}
