/*
 * Stand-in for the model-checking framework's event of a configuration whose fireable transitions an explorer got.
 */
package plug.events;

public class ConfigurationExpandedEvent {
	private final int fireableCount;

	public ConfigurationExpandedEvent(int fireableCount) {
		this.fireableCount = fireableCount;
	}

	public int getFireableCount() {
		return fireableCount;
	}
}
