/*
 * Turns translator output into JSON text: a configuration tree becomes nested objects, and a list
 * of fired transitions becomes an array of objects. On the configuration path the configuration is
 * stored in a field first, then recursion starts at the root so each leaf can compute its value
 * from it. On the transition path each entry is converted by the private overload and the results
 * are collected in list order.
 */
package emi.analysis.server.translator;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.server.translator.Translator.ITranslationBuilder;
import emi.analysis.server.translator.Translator.MetaECTreeItem;
import emi.analysis.server.translator.Translator.MetaEFT;

import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class TranslationBuilderJson implements ITranslationBuilder {

	public static final String NO_TRANSITION_ID = "__NO_TRANSITION_ID__";
	public static final String INITIAL_TRANSITION_ID = "__INITIAL_TRANSITION_ID__";
	public static final String IMPLICIT_TRANSITION_ID = "__IMPLICIT_TRANSITION_ID__";

	/**
	 * Set at the start of each configuration translate and read by every leaf during the
	 * recursion; it keeps the last configuration passed in.
	 */
	private EMIConfiguration configuration;

	@Override
	public String translate(EMIConfiguration configuration, MetaECTreeItem treeRoot) {
		this.configuration = configuration;
		JsonObjectBuilder builder = generateConfigurationJson(treeRoot);
		return builder.build().toString();
	}

	/**
	 * Each item yields an object with type and name, plus either a value for a leaf or a children
	 * array built recursively in child order; a root with two leaf children gives one object
	 * holding a two-element children array.
	 */
	private JsonObjectBuilder generateConfigurationJson(MetaECTreeItem item) {
		JsonObjectBuilder itemBuilder = Json.createObjectBuilder();

		itemBuilder.add("type", item.getType());
		itemBuilder.add("name", item.getName());
		if (item.isLeaf()) {
			itemBuilder.add("value", item.computeValue(configuration));
		} else {
			JsonArrayBuilder childrenBuilder = Json.createArrayBuilder();
			for (MetaECTreeItem child : item.getChildren()) {
				childrenBuilder.add(generateConfigurationJson(child));
			}
			itemBuilder.add("children", childrenBuilder);
		}

		return itemBuilder;
	}

	@Override
	public String translate(List<MetaEFT> transitions) {
		JsonArrayBuilder builder = Json.createArrayBuilder();

		for (MetaEFT transition : transitions) {
			builder.add(translate(transition));
		}

		return builder.build().toString();
	}

	private JsonObject translate(MetaEFT transition) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		JsonArrayBuilder arrayTransitionsBuilder = Json.createArrayBuilder();
		for (String transitionName : transition.getTransitions()) {
			// The JSON builder rejects null strings, so null names become empty strings, which
			// keeps the array the same length as the list.
			if (transitionName != null) {
				arrayTransitionsBuilder.add(transitionName);
			} else {
				arrayTransitionsBuilder.add("");
			}
		}
		JsonArrayBuilder arrayVerticesBuilder = Json.createArrayBuilder();
		for (String vertexName : transition.getVertices()) {
			if (vertexName != null) {
				arrayVerticesBuilder.add(vertexName);
			} else {
				arrayVerticesBuilder.add("");
			}
		}
		// Null scalar fields likewise become empty strings, so a transition with no vertices has
		// an empty source and target.
		String activeObjectJson = "";
		if (transition.getActiveObject() != null) {
			activeObjectJson = transition.getActiveObject();
		}
		String transitionIdKindJson = "";
		if (transition.getTransitionIdKind() != null) {
			transitionIdKindJson = transition.getTransitionIdKind().getStringValue();
		}
		String sourceJson = "";
		if (transition.getSource() != null) {
			sourceJson = transition.getSource();
		}
		String targetJson = "";
		if (transition.getTarget() != null) {
			targetJson = transition.getTarget();
		}
		builder
		.add("activeObject", activeObjectJson)
		.add("transitionIdKind", transitionIdKindJson)
		.add("transitions", arrayTransitionsBuilder)
		.add("vertices", arrayVerticesBuilder)
		.add("source", sourceJson)
		.add("target", targetJson);
		return builder.build();
	}
}
