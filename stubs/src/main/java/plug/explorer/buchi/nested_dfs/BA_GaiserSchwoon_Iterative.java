/*
 * Stand-in for the model-checking framework's iterative nested depth-first search of Gaiser and Schwoon, with
 * explicit stacks; the states the blue search visits are kept by the state-space manager.
 */
package plug.explorer.buchi.nested_dfs;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import plug.core.IStateSpaceManager;
import plug.events.PropertyEvent;
import plug.explorer.buchi.DefaultExecutionController;
import plug.language.buchikripke.runtime.KripkeBuchiProductSemantics;
import plug.language.buchikripke.runtime.KripkeBuchiProductSemantics.ProductState;

public class BA_GaiserSchwoon_Iterative extends DefaultExecutionController {

	private static final class Frame {
		private final ProductState state;
		private final Iterator<ProductState> successors;

		private Frame(ProductState state, Iterator<ProductState> successors) {
			this.state = state;
			this.successors = successors;
		}
	}

	private final KripkeBuchiProductSemantics semantics;
	private final IStateSpaceManager<Object, Object> visited;
	private final Set<ProductState> cyan = new HashSet<>();
	private final Set<ProductState> red = new HashSet<>();

	@SuppressWarnings("unchecked")
	public BA_GaiserSchwoon_Iterative(KripkeBuchiProductSemantics semantics, @SuppressWarnings("rawtypes") IStateSpaceManager stateSpaceManager) {
		this.semantics = semantics;
		this.visited = stateSpaceManager;
	}

	@Override
	public void execute() {
		boolean violated = false;
		for (ProductState initial : semantics.initialConfigurations()) {
			if (!violated && visited.addConfiguration(initial, true)) {
				violated = dfsBlue(initial);
			}
		}
		getAnnouncer().announce(new PropertyEvent(!violated));
	}

	private Frame enter(ProductState state) {
		cyan.add(state);
		return new Frame(state, semantics.successors(state).iterator());
	}

	private boolean dfsBlue(ProductState initial) {
		Deque<Frame> stack = new ArrayDeque<>();
		stack.push(enter(initial));
		while (!stack.isEmpty()) {
			Frame frame = stack.peek();
			if (frame.successors.hasNext()) {
				ProductState next = frame.successors.next();
				if (cyan.contains(next) && (semantics.isAccepting(frame.state) || semantics.isAccepting(next))) {
					return true;
				}
				if (!cyan.contains(next) && visited.addConfiguration(next, false)) {
					stack.push(enter(next));
				}
			} else {
				if (semantics.isAccepting(frame.state) && dfsRed(frame.state)) {
					return true;
				}
				cyan.remove(frame.state);
				stack.pop();
			}
		}
		return false;
	}

	private boolean dfsRed(ProductState seed) {
		Deque<Iterator<ProductState>> stack = new ArrayDeque<>();
		red.add(seed);
		stack.push(semantics.successors(seed).iterator());
		while (!stack.isEmpty()) {
			Iterator<ProductState> successors = stack.peek();
			if (successors.hasNext()) {
				ProductState next = successors.next();
				if (cyan.contains(next)) {
					return true;
				}
				if (red.add(next)) {
					stack.push(semantics.successors(next).iterator());
				}
			} else {
				stack.pop();
			}
		}
		return false;
	}
}
