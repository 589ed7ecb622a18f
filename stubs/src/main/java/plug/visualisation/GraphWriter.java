/*
 * Stand-in for the model-checking framework's state-space writers: numbers the vertices of a graph view and
 * writes them to a file.
 */
package plug.visualisation;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import plug.statespace.IGraphAccess;

final class GraphWriter {
	private GraphWriter() {
	}

	static <C> Map<C, Integer> number(IGraphAccess<C, ?> graph) {
		Map<C, Integer> ids = new LinkedHashMap<>();
		for (C vertex : graph.getVertices()) {
			ids.put(vertex, ids.size() + 1);
		}
		return ids;
	}

	static String label(Object object) {
		return String.valueOf(object).replace('\n', ' ').replace("\"", "\\\"");
	}

	static PrintWriter open(String fileName) {
		try {
			return new PrintWriter(fileName, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + fileName + " (" + e.getMessage() + ")", e);
		}
	}
}
