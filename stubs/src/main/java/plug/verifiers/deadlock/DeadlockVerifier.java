/*
 * Stand-in for the model-checking framework's deadlock verifier: listens to an explorer and announces
 * FinalStateDetected for each configuration reached with no fireable transition.
 */
package plug.verifiers.deadlock;

import plug.events.Announcer;
import plug.events.ConfigurationExpandedEvent;

public class DeadlockVerifier {
	public final Announcer announcer = new Announcer();

	public DeadlockVerifier(Announcer explorerAnnouncer) {
		explorerAnnouncer.when(ConfigurationExpandedEvent.class, (explorer, event) -> {
			if (event.getFireableCount() == 0) {
				announcer.announce(new FinalStateDetected());
			}
		});
	}
}
