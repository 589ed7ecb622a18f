/*
 * Stand-in for the model-checking framework's Matrix Market writer: the adjacency matrix of the state space.
 */
package plug.visualisation;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import plug.core.IFiredTransition;
import plug.statespace.IGraphAccess;

public final class StateSpace2MTX {
	private StateSpace2MTX() {
	}

	public static <C, T> void toMTX(IGraphAccess<C, T> graph, String fileName) {
		Map<C, Integer> ids = GraphWriter.number(graph);
		List<String> entries = new ArrayList<>();
		for (C source : graph.getVertices()) {
			for (IFiredTransition<C, T> edge : graph.getOutgoingEdges(source)) {
				for (C target : edge.getTargets()) {
					entries.add(ids.get(source) + " " + ids.get(target));
				}
			}
		}
		try (PrintWriter out = GraphWriter.open(fileName)) {
			out.println("%%MatrixMarket matrix coordinate pattern general");
			out.println(ids.size() + " " + ids.size() + " " + entries.size());
			entries.forEach(out::println);
		}
	}
}
