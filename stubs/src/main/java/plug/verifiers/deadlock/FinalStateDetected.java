/*
 * Stand-in for the model-checking framework's event of a reached configuration with no fireable transition.
 */
package plug.verifiers.deadlock;

public class FinalStateDetected {
}
