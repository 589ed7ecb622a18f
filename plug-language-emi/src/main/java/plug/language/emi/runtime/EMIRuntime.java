/*
 * Adapts an EMI synchronous client to the plug transition relation. initialConfigurations resets
 * the interpreter and wraps the configuration it returns. fireableTransitionsFrom asks for the
 * transitions enabled from a source's raw configuration. fireOneTransition fires one and pairs the
 * wrapped target with its source. Each result goes to the registered observers before it is
 * returned, and each EMIException becomes an IllegalStateException that keeps the message and
 * cause.
 */
package plug.language.emi.runtime;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransitionComposite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import plug.core.FiredTransition;
import plug.core.IFiredTransition;
import plug.core.ITransitionRelation;
import plug.language.emi.analysis.EMIAtomicPropositionEvaluator;
import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.language.emi.observers.EMIObserver;

/**
 * The runtime of an EMI model, over an EMI client: the initial configuration by reset,
 * fireable transitions and firing by the stateless requests.
 */
public class EMIRuntime implements ITransitionRelation<PlugRuntimeConfiguration, EMIFireableTransitionComposite> {

	private final EMISynchronousClient client;
	private final EMIAtomicPropositionEvaluator atomicPropositionEvaluator;
	/**
	 * Observers are called in the order they were added; none can be removed.
	 */
	private final List<EMIObserver> observers = new ArrayList<>();

	public EMIRuntime(EMISynchronousClient client) {
		this.client = client;
		// The evaluator is built on the same client object, so its requests and the runtime's go
		// through one client.
		this.atomicPropositionEvaluator = new EMIAtomicPropositionEvaluator(client);
	}

	public void addEMIObserver(EMIObserver observer) {
		observers.add(observer);
	}

	@Override
	public Set<PlugRuntimeConfiguration> initialConfigurations() {
		try {
			EMIConfiguration configuration = client.reset();
			observers.forEach(observer -> observer.configurationChanged(configuration));
			// The set always holds exactly one configuration, the one reset returned.
			return Collections.singleton(new PlugRuntimeConfiguration(configuration));
		} catch (EMIException e) {
			throw new IllegalStateException("EMI runtime exception: " + e.getMessage(), e);
		}
	}

	@Override
	public List<EMIFireableTransitionComposite> fireableTransitionsFrom(PlugRuntimeConfiguration source) {
		try {
			List<EMIFireableTransitionComposite> fireables = client.getFireableTransitions(source.getEMIConfiguration());
			observers.forEach(observer -> observer.fireablesChanged(fireables));
			return fireables;
		} catch (EMIException e) {
			throw new IllegalStateException("EMI runtime exception: " + e.getMessage(), e);
		}
	}

	@Override
	public IFiredTransition<PlugRuntimeConfiguration, EMIFireableTransitionComposite> fireOneTransition(
			PlugRuntimeConfiguration source, EMIFireableTransitionComposite transition) {
		try {
			EMIConfiguration target = client.fireTransition(transition, source.getEMIConfiguration());
			// Observers learn the fired transition before the target configuration it leads to.
			observers.forEach(observer -> observer.firedChanged(transition));
			observers.forEach(observer -> observer.configurationChanged(target));
			// The target is wrapped in PlugRuntimeConfiguration, whose equality is by bytes, so a
			// target equal to a known configuration is recognised as the same state.
			return new FiredTransition<>(source, transition, new PlugRuntimeConfiguration(target));
		} catch (EMIException e) {
			throw new IllegalStateException("EMI runtime exception: " + e.getMessage(), e);
		}
	}

	@Override
	public EMIAtomicPropositionEvaluator getAtomicPropositionEvaluator() {
		return atomicPropositionEvaluator;
	}

	public String getTranslation(EMIConfiguration configuration) {
		try {
			return client.getTranslation(configuration);
		} catch (EMIException e) {
			throw new IllegalStateException("EMI runtime exception: " + e.getMessage(), e);
		}
	}

	public String getTranslation(EMIFireableTransitionComposite transition) {
		try {
			return client.getTranslation(transition);
		} catch (EMIException e) {
			throw new IllegalStateException("EMI runtime exception: " + e.getMessage(), e);
		}
	}

	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			// A failure to close is only printed to standard error, never rethrown.
			System.err.println("EMI runtime exception: " + e.getMessage());
		}
	}
}
