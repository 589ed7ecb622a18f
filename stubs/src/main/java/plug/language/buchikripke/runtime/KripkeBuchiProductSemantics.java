/*
 * Stand-in for the model-checking framework's product of a Kripke structure (a language runtime) and a Büchi
 * automaton. From (k, b), the automaton reads the atoms' valuation of k and the runtime fires
 * each transition of k; a configuration with none stutters. The valuation of a configuration
 * is asked right after the runtime call that reached it, and kept.
 */
package plug.language.buchikripke.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import plug.core.IAtomicPropositionsEvaluator;
import plug.core.ITransitionRelation;
import plug.core.RuntimeDescription;
import plug.language.buchi.runtime.BuchiRuntime;

public class KripkeBuchiProductSemantics {

	public static final class ProductState {
		private final Object kripke;
		private final String buchi;

		ProductState(Object kripke, String buchi) {
			this.kripke = kripke;
			this.buchi = buchi;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof ProductState && ((ProductState) other).kripke.equals(kripke)
					&& ((ProductState) other).buchi.equals(buchi);
		}

		@Override
		public int hashCode() {
			return Objects.hash(kripke, buchi);
		}
	}

	private final RuntimeDescription kripke;
	private final BuchiRuntime buchi;
	private ITransitionRelation<Object, Object> runtime;
	private IAtomicPropositionsEvaluator<Object, Object> evaluator;
	private final Map<Object, boolean[]> valuations = new HashMap<>();

	public KripkeBuchiProductSemantics(RuntimeDescription kripke, BuchiRuntime buchi) {
		this.kripke = kripke;
		this.buchi = buchi;
	}

	@SuppressWarnings("unchecked")
	public List<ProductState> initialConfigurations() {
		runtime = (ITransitionRelation<Object, Object>) kripke.getRuntime();
		evaluator = runtime.getAtomicPropositionEvaluator();
		evaluator.registerAtomicPropositions(buchi.getAtoms().toArray(new String[0]));
		valuations.clear();
		List<ProductState> initials = new ArrayList<>();
		for (Object configuration : runtime.initialConfigurations()) {
			reached(configuration);
			initials.add(new ProductState(configuration, buchi.getInitialState()));
		}
		return initials;
	}

	public List<ProductState> successors(ProductState state) {
		List<Object> targets = new ArrayList<>();
		Collection<Object> fireables = runtime.fireableTransitionsFrom(state.kripke);
		for (Object transition : fireables) {
			for (Object target : runtime.fireOneTransition(state.kripke, transition).getTargets()) {
				reached(target);
				targets.add(target);
			}
		}
		if (fireables.isEmpty()) {
			targets.add(state.kripke);
		}
		List<ProductState> successors = new ArrayList<>();
		for (String next : buchi.next(state.buchi, valuations.get(state.kripke))) {
			for (Object target : targets) {
				successors.add(new ProductState(target, next));
			}
		}
		return successors;
	}

	public boolean isAccepting(ProductState state) {
		return buchi.isAccepting(state.buchi);
	}

	private void reached(Object configuration) {
		if (!valuations.containsKey(configuration)) {
			valuations.put(configuration, buchi.getAtoms().isEmpty() ? new boolean[0] : evaluator.getAtomicPropositionValuations(configuration));
		}
	}
}
