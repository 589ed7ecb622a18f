/*
 * Stand-in for the model-checking framework's recursive nested depth-first search of Gaiser and Schwoon for an
 * accepting cycle of the product: a cycle is a violation of the property.
 */
package plug.explorer.buchi.nested_dfs;

import java.util.HashSet;
import java.util.Set;

import plug.events.PropertyEvent;
import plug.explorer.buchi.DefaultExecutionController;
import plug.language.buchikripke.runtime.KripkeBuchiProductSemantics;
import plug.language.buchikripke.runtime.KripkeBuchiProductSemantics.ProductState;

public class BA_GaiserSchwoon_Recursive extends DefaultExecutionController {
	private final KripkeBuchiProductSemantics semantics;
	private final Set<ProductState> cyan = new HashSet<>();
	private final Set<ProductState> blue = new HashSet<>();
	private final Set<ProductState> red = new HashSet<>();
	private boolean violated;

	public BA_GaiserSchwoon_Recursive(KripkeBuchiProductSemantics semantics) {
		this.semantics = semantics;
	}

	@Override
	public void execute() {
		for (ProductState initial : semantics.initialConfigurations()) {
			if (!violated && !blue.contains(initial)) {
				dfsBlue(initial);
			}
		}
		getAnnouncer().announce(new PropertyEvent(!violated));
	}

	private void dfsBlue(ProductState state) {
		cyan.add(state);
		for (ProductState next : semantics.successors(state)) {
			if (violated) {
				return;
			}
			if (cyan.contains(next) && (semantics.isAccepting(state) || semantics.isAccepting(next))) {
				violated = true;
				return;
			}
			if (!cyan.contains(next) && !blue.contains(next)) {
				dfsBlue(next);
			}
		}
		if (!violated && semantics.isAccepting(state)) {
			dfsRed(state);
		}
		cyan.remove(state);
		blue.add(state);
	}

	private void dfsRed(ProductState state) {
		red.add(state);
		for (ProductState next : semantics.successors(state)) {
			if (violated) {
				return;
			}
			if (cyan.contains(next)) {
				violated = true;
				return;
			}
			if (!red.contains(next)) {
				dfsRed(next);
			}
		}
	}
}
