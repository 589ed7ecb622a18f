/*
 * Stand-in for the model-checking framework's execution controller of the property searches: runs a search
 * and announces its PropertyEvent.
 */
package plug.explorer.buchi;

import plug.events.Announcer;

public abstract class DefaultExecutionController {
	private final Announcer announcer = new Announcer();

	public Announcer getAnnouncer() {
		return announcer;
	}

	public abstract void execute();
}
