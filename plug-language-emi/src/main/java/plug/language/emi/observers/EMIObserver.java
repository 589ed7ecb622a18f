package plug.language.emi.observers;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransitionComposite;

import java.util.List;

/**
 * An observer of an EMI runtime, told of every configuration, fireable list and fired transition.
 */
public interface EMIObserver {

	/**
	 * Called with each configuration the runtime reaches.
	 * @param configuration the configuration
	 */
	void configurationChanged(EMIConfiguration configuration);

	/**
	 * Called with each list of fireable transitions the runtime gets.
	 * @param fireableTransitions the fireable transitions
	 */
	void fireablesChanged(List<EMIFireableTransitionComposite> fireableTransitions);

	/**
	 * Called with each transition the runtime fires.
	 * @param firedTransition the fired transition
	 */
	void firedChanged(EMIFireableTransitionComposite firedTransition);
}
