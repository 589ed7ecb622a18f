/*
 * Stand-in for the model-checking framework's event of a property verified or violated.
 */
package plug.events;

public class PropertyEvent {
	private final boolean verified;

	public PropertyEvent(boolean verified) {
		this.verified = verified;
	}

	public boolean isVerified() {
		return verified;
	}
}
