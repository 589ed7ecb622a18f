/*
 * Stand-in for the model-checking framework's TGF writer (Trivial Graph Format): vertices, #, edges.
 */
package plug.visualisation;

import java.io.PrintWriter;
import java.util.Map;

import plug.core.IFiredTransition;
import plug.statespace.IGraphAccess;

public final class StateSpace2TGF {
	private StateSpace2TGF() {
	}

	public static <C, T> void toTGF(IGraphAccess<C, T> graph, boolean withLabels, String fileName) {
		Map<C, Integer> ids = GraphWriter.number(graph);
		try (PrintWriter out = GraphWriter.open(fileName)) {
			for (Map.Entry<C, Integer> vertex : ids.entrySet()) {
				out.println(vertex.getValue() + (withLabels ? " " + GraphWriter.label(vertex.getKey()) : ""));
			}
			out.println("#");
			for (C source : graph.getVertices()) {
				for (IFiredTransition<C, T> edge : graph.getOutgoingEdges(source)) {
					for (C target : edge.getTargets()) {
						out.println(ids.get(source) + " " + ids.get(target) + (withLabels ? " " + GraphWriter.label(edge.getAction()) : ""));
					}
				}
			}
		}
	}
}
