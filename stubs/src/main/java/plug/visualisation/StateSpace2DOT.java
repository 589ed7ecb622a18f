/*
 * Stand-in for the model-checking framework's DOT writer (Graphviz).
 */
package plug.visualisation;

import java.io.PrintWriter;
import java.util.Map;

import plug.core.IFiredTransition;
import plug.statespace.IGraphAccess;

public final class StateSpace2DOT {
	private StateSpace2DOT() {
	}

	public static <C, T> void toDOT(IGraphAccess<C, T> graph, boolean withLabels, String fileName) {
		Map<C, Integer> ids = GraphWriter.number(graph);
		try (PrintWriter out = GraphWriter.open(fileName)) {
			out.println("digraph state_space {");
			for (C initial : graph.getInitialVertices()) {
				out.println("  init -> " + ids.get(initial) + ";");
			}
			for (Map.Entry<C, Integer> vertex : ids.entrySet()) {
				out.println("  " + vertex.getValue() + (withLabels ? " [label=\"" + GraphWriter.label(vertex.getKey()) + "\"]" : "") + ";");
			}
			for (C source : graph.getVertices()) {
				for (IFiredTransition<C, T> edge : graph.getOutgoingEdges(source)) {
					for (C target : edge.getTargets()) {
						out.println("  " + ids.get(source) + " -> " + ids.get(target)
								+ (withLabels ? " [label=\"" + GraphWriter.label(edge.getAction()) + "\"]" : "") + ";");
					}
				}
			}
			out.println("}");
		}
	}
}
