/*
 * Stand-in for the model-checking framework's event of a transition fired by an explorer.
 */
package plug.events;

public class FiredEvent {
}
