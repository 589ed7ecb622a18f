/*
 * Stand-in for the model-checking framework's event of a configuration whose fireable transitions an explorer got.
 */
package plug.events;

public class ConfigurationExpandedEvent {
	private final Object configuration;
	private final int fireableCount;

	public ConfigurationExpandedEvent(Object configuration, int fireableCount) {
		this.configuration = configuration;
		this.fireableCount = fireableCount;
	}

	public Object getConfiguration() {
		return configuration;
	}

	public int getFireableCount() {
		return fireableCount;
	}
}
