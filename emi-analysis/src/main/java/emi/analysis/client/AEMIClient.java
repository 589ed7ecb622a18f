/*
 * Shared base of the synchronous and asynchronous clients. It connects over TCP when built and
 * frames each request as a header (request kind and payload size) followed by the payload. It also
 * keeps the diff-mode state: while diff mode is on, configurations travel as differences against
 * referenceConfiguration. That reference is replaced after every diff sent or received, so both
 * sides keep diffing from the same baseline. readResponseStartDiffMode switches the mode from a
 * server reply, and the methods that read or change this state are synchronized.
 */
package emi.analysis.client;

import emi.analysis.client.com.TCPClient;
import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIAtom;
import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransitionComposite;
import emi.analysis.protocol.EMIProtocol;
import emi.analysis.protocol.EMIProtocol.Header;
import emi.analysis.protocol.EMIProtocolAtoms;
import emi.analysis.protocol.EMIProtocolConfiguration;
import emi.analysis.protocol.EMIProtocolConfigurationDiff;
import emi.analysis.protocol.EMIProtocolFireableTransitionComposite;

import java.io.IOException;

/**
 * The commons method stub of each EMI client. 
 *
 */
public abstract class AEMIClient extends TCPClient {

	/**
	 * Starts false; only readResponseStartDiffMode sets it to true.
	 */
	private Boolean diffMode = false;
	/**
	 * Baseline for building and applying diffs; it is null whenever diff mode is off.
	 */
	private EMIConfiguration referenceConfiguration;
	
	protected AEMIClient(String address, int port) throws EMIException {
		try {
			// A connection failure surfaces as an EMIException that carries the IOException
			// message.
			connect(address, port);
		} catch (IOException e) {
			throw new EMIException("EMI client exception: " + e.getMessage());
		}
	}
	
	/**
	 * Return if the client is in the delta mode or not.
	 */
	public synchronized Boolean isDiffMode() {
		return diffMode;
	}
	
	
	/**
	 * Change execution state to full configuration mode.
	 */
	public synchronized void stopDiffMode() {
		// Only local state changes here; no message is sent to the server.
		diffMode = false;
		referenceConfiguration = null;
	}
	
	/**
	 * Set a given configuration as the new execution state.
	 * @param configuration
	 * @throws EMIException
	 */
	public synchronized void setConfiguration(EMIConfiguration configuration) throws EMIException {
		if (configuration == null) {
			throw new EMIException("EMI client set configuration exception: configuration is null");
		}
		try {
			if (isDiffMode()) {
				// The header size is data.length because the diff's size is known only after it is
				// built.
				byte[] data = EMIProtocolConfigurationDiff.createConfigurationDiff(configuration, referenceConfiguration);
				Header h = new Header(EMIProtocol.REQ_SET_CONFIGURATION_DIFF, data.length);
				EMIProtocol.writeHeader(getConnection(), h);
				getConnection().write(data);
	    		// The reference is updated only after both writes succeed, so the next diff is
	    		// taken against what was just sent; if a write throws, the old baseline stays.
	    		referenceConfiguration = configuration.createCopy();
			} else {
				Header h = new Header(EMIProtocol.REQ_SET_CONFIGURATION, configuration.getSize());
				EMIProtocol.writeHeader(getConnection(), h);
				getConnection().write(EMIProtocolConfiguration.serialize(configuration));
			}
		} catch (IOException e) {
			throw new EMIException("EMI client set configuration exception: " + e.getMessage());
		}
	}
	
	/**
	 * Update the current execution state applying the given fireable transition.
	 * @param transition
	 * @throws EMIException
	 */
	public void fireTransition(EMIFireableTransitionComposite transition) throws EMIException {
		// No diff variant exists here; the transition payload is sent with the size reported by
		// getSize.
		if (transition == null) {
			throw new EMIException("EMI client fire transition exception: transition is null");
		}
		try {
			EMIProtocol.writeHeader(getConnection(), 
				new Header(EMIProtocol.REQ_FIRE_TRANSITION, EMIProtocolFireableTransitionComposite.getSize(transition)));
			getConnection().write(EMIProtocolFireableTransitionComposite.serialize(transition));
		} catch (IOException e) {
			throw new EMIException("EMI client fire transition exception: " + e.getMessage());
		}
	}
	
	/**
	 * Mirrors setConfiguration but uses the request kinds that also ask for fireable transitions;
	 * it has no null check, so callers must reject null.
	 */
	protected synchronized void sendRequestGetFireableTransition(EMIConfiguration configuration) throws IOException {
		if (isDiffMode()) {
			byte[] data = EMIProtocolConfigurationDiff.createConfigurationDiff(configuration, referenceConfiguration);
			Header h = new Header(EMIProtocol.REQ_SET_C_GET_FT_DIFF, data.length);
			EMIProtocol.writeHeader(getConnection(), h);
			getConnection().write(data);
    		referenceConfiguration = configuration.createCopy();
		} else {
			Header h = new Header(EMIProtocol.REQ_SET_C_GET_FT, configuration.getSize());
			EMIProtocol.writeHeader(getConnection(), h);
			getConnection().write(EMIProtocolConfiguration.serialize(configuration));
		}
	}
	
	protected synchronized void sendRequestFireTransition(EMIFireableTransitionComposite transition, EMIConfiguration configuration) throws IOException {
		if (isDiffMode()) {
			byte[] data = EMIProtocolConfigurationDiff.createConfigurationDiff(configuration, referenceConfiguration);
			// Payload layout is length field, configuration or diff, then transition, and the
			// header sums all three. For example, a 40-byte diff and a 12-byte transition give
			// SIZEOF_CONFIGURATION_LENGTH + 52.
			EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_SET_C_FIRE_T_GET_C_DIFF, EMIProtocolConfiguration.SIZEOF_CONFIGURATION_LENGTH + data.length 
				+ EMIProtocolFireableTransitionComposite.getSize(transition)));
			getConnection().write(EMIProtocolConfiguration.serializeLength(data.length));
			getConnection().write(data);
			getConnection().write(EMIProtocolFireableTransitionComposite.serialize(transition));
    		referenceConfiguration = configuration.createCopy();
		} else {
			EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_SET_C_FIRE_T_GET_C, EMIProtocolConfiguration.SIZEOF_CONFIGURATION_LENGTH + configuration.getSize() 
				+ EMIProtocolFireableTransitionComposite.getSize(transition)));
			getConnection().write(EMIProtocolConfiguration.serializeLength(configuration.getSize()));
			getConnection().write(EMIProtocolConfiguration.serialize(configuration));
			getConnection().write(EMIProtocolFireableTransitionComposite.serialize(transition));
		}
	}
	
	protected void sendRequestEvaluateAtoms(EMIAtom[] atoms) throws IOException {
		// The payload size is the atom-count field plus, for each atom, 21 bytes plus its length.
		// For example, atoms of length 3 and 5 give SIZEOF_ATOMS_NUMBERS + 24 + 26 =
		// SIZEOF_ATOMS_NUMBERS + 50.
		int size = EMIProtocolAtoms.SIZEOF_ATOMS_NUMBERS;
		for (int i = 0; i < atoms.length; i++) {
			size += 21;
			size += atoms[i].length();
		}
		EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_EVALUATE_ATOMS, size));
		getConnection().write(EMIProtocolAtoms.serialize(atoms, size));
	}
	
	/**
	 * A translation request always sends the full configuration, even in diff mode, and leaves the
	 * reference untouched.
	 */
	protected void sendRequestTranslate(EMIConfiguration configuration) throws IOException {
		EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_TRANSLATE_CONFIGURATION, configuration.getSize()));
		getConnection().write(EMIProtocolConfiguration.serialize(configuration));
	}
	
	protected void sendRequestTranslate(EMIFireableTransitionComposite transition) throws IOException {
		EMIProtocol.writeHeader(getConnection(), 
			new Header(EMIProtocol.REQ_TRANSLATE_FIREABLE_TRANSITION, EMIProtocolFireableTransitionComposite.getSize(transition)));
		getConnection().write(EMIProtocolFireableTransitionComposite.serialize(transition));
	}
	
	protected synchronized EMIConfiguration readResponseStartDiffMode(Header h) throws IOException {
		EMIConfiguration configuration;
		// A nonzero payload means the server agreed and sent the starting configuration, which
		// becomes the baseline. A size of zero turns diff mode off and returns null.
		if (h.size > 0) {
			byte[] payload = getConnection().read(h.size);
			configuration = EMIProtocolConfiguration.deserialize(payload);
			referenceConfiguration = configuration.createCopy();
			diffMode = true;
		} else {
			diffMode = false;
			referenceConfiguration = null;
			configuration = null;
		}
		return configuration;
	}

	protected synchronized EMIConfiguration readResponseGetConfigurationDiff(Header h) throws IOException {
		byte[] payload = getConnection().read(h.size);
		// The full configuration is rebuilt by applying the received diff to the reference, so
		// diff mode must already have been started to give a non-null baseline.
		EMIConfiguration configuration = EMIProtocolConfigurationDiff.createConfiguration(payload, referenceConfiguration);
		referenceConfiguration = configuration.createCopy();
		return configuration;
	}
}
