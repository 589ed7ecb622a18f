package plug.language.emi.translator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import plug.core.view.ConfigurationItem;

/**
 * Reads the translator's JSON of a configuration into a tree of configuration items:
 * a leaf is named "name = value".
 */
public class PlugConfigurationJson {

	public ConfigurationItem deserialize(String json) {
		try (JsonReader reader = Json.createReader(new StringReader(json))) {
			return item(reader.readObject());
		}
	}

	private ConfigurationItem item(JsonObject object) {
		List<ConfigurationItem> children = new ArrayList<>();
		String name = object.getString("name");
		if (object.containsKey("children")) {
			for (JsonValue child : object.getJsonArray("children")) {
				children.add(item(child.asJsonObject()));
			}
		} else {
			name += " = " + object.getString("value");
		}
		return new ConfigurationItem(name, children);
	}
}
