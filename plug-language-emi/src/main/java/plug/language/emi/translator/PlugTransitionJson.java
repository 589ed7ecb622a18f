/*
 * Turns the translator's JSON array of transitions into one line of text. Each element becomes its
 * active object, its source, then each transition name followed by the vertex it reaches, and the
 * parts are joined by " /\ ".
 */
package plug.language.emi.translator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

/**
 * Reads the translator's JSON of a fireable transition into one line:
 * "activeObject: source -[transition]-> ... target", the parts of a composite joined by " /\ ".
 */
public class PlugTransitionJson {

	public String deserialize(String json) {
		List<String> parts = new ArrayList<>();
		try (JsonReader reader = Json.createReader(new StringReader(json))) {
			for (JsonValue value : reader.readArray()) {
				parts.add(describe(value.asJsonObject()));
			}
		}
		// An empty array gives an empty string.
		return String.join(" /\\ ", parts);
	}

	private String describe(JsonObject transition) {
		JsonArray transitions = transition.getJsonArray("transitions");
		JsonArray vertices = transition.getJsonArray("vertices");
		StringBuilder builder = new StringBuilder(transition.getString("activeObject") + ": " + transition.getString("source"));
		for (int i = 0; i < transitions.size(); i++) {
			// Transition i leads to vertices[i + 1], and vertices[0] is never read because the
			// start comes from "source": with source Start, transitions [send] and vertices
			// [Start, Sent], the text is "pinger: Start -[send]-> Sent".
			builder.append(" -[" + transitions.getString(i) + "]-> " + vertices.getString(i + 1));
		}
		return builder.toString();
	}
}
