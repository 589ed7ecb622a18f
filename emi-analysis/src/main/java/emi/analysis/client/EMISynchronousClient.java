package emi.analysis.client;

import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIAtom;
import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransitionComposite;
import emi.analysis.protocol.EMIProtocol;
import emi.analysis.protocol.EMIProtocol.Header;
import emi.analysis.protocol.EMIProtocolAtoms;
import emi.analysis.protocol.EMIProtocolConfiguration;
import emi.analysis.protocol.EMIProtocolFireableTransitionComposite;
import emi.analysis.protocol.EMIProtocolTranslation;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The EMI synchronous client is a convenient way to 
 * synchronously communicate with the EMI server using 
 * the TCP protocol. 
 * Each call to a client method blocks the client until 
 * a response is received from the server.
 *
 */
public class EMISynchronousClient extends AEMIClient {
	/**
	 * Create a new client and connect it to a given server.
	 * @param address server address
	 * @param port server port number
	 * @throws EMIException
	 */
	public EMISynchronousClient(String address, int port) throws EMIException {
		super(address, port);
	}
	
	/**
	 * Close the connection to the server, thus the client can send no more requests.
	 */
	public void close() throws IOException {
		try {
			super.close();
		} catch (IOException e) {
			throw new IOException("EMI synchronous client exception: " + e.getMessage());
		}
	}
	
	/**
	 * Turn on the diff-mode, such that the server sends to the clients just 
	 * the differences between the configurations.
	 * @return the configuration received from the server, null if the diff mode is off.
	 * @throws EMIException
	 */
	public EMIConfiguration startDiffMode() throws EMIException {
		try {
			EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_ASK_DIFF_AVAILABLE));
			Header h = EMIProtocol.readHeader(getConnection());
			if (h.kind == EMIProtocol.RSP_DIFF_AVAILABLE) {	
				EMIConfiguration configuration = readResponseStartDiffMode(h);	
				return configuration;
			} else {
				throw createException(h);
			}	
		} catch (IOException e) {
			throw new EMIException("EMI synchronous client start diff mode exception: " + e.getMessage());
		}
	}
	
	/**
	 * Reset the execution state of the server to the initial one.
	 * @throws EMIException
	 */
	public EMIConfiguration reset() throws EMIException {
		try {
			if (isDiffMode()) {
				EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_RESET_DIFF));
			} else {
				EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_RESET));
			}
			EMIConfiguration configuration = readConfiguration();
			return configuration;
		} catch (IOException e) {
			throw new EMIException("EMI synchronous client reset exception: " + e.getMessage());
		}
	}
	
	/**
	 * Ask to the server to send the current execution state.
	 * @throws EMIException
	 */
	public EMIConfiguration getConfiguration() throws EMIException {
		try {
			if (isDiffMode()) {
				EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_GET_CONFIGURATION_DIFF));
			} else {
				EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_GET_CONFIGURATION));
			}
			EMIConfiguration configuration = readConfiguration();
			return configuration;
		} catch (IOException e) {
			throw new EMIException("EMI synchronous client get configuration exception: " + e.getMessage());
		}
	}
	
	private EMIConfiguration readConfiguration() throws IOException {
		Header h = EMIProtocol.readHeader(getConnection());
		EMIConfiguration configuration;
		
		if (isDiffMode()) {
			if (h.kind == EMIProtocol.RSP_CONFIGURATION_DIFF) {
				configuration = readResponseGetConfigurationDiff(h);
				return configuration;
			} else {
				throw createException(h);
			}
		} else {
			if (h.kind == EMIProtocol.RSP_CONFIGURATION) {
				configuration = EMIProtocolConfiguration.deserialize(getConnection().read(h.size));
				return configuration;
			} else {
				throw createException(h);
			}
		}	
	}
	
	/**
	 * Ask to the server to send the list of fireable transition in the current execution state.
	 * @throws EMIException
	 */
	public ArrayList<EMIFireableTransitionComposite> getFireableTransitions() throws EMIException {
		try {
			EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_GET_FIREABLE_TRANSITIONS));	
			ArrayList<EMIFireableTransitionComposite> fireableTransitions = readFireableTransitions();
			return fireableTransitions;
		} catch (IOException e) {
			throw new EMIException("EMI synchronous client get fireable transition exception: " + e.getMessage());
		}
	}
	
	/**
	 * Ask to the server to send the list of fireable transition of a given execution state.
	 * @param configuration
	 * @throws EMIException
	 */
	public ArrayList<EMIFireableTransitionComposite> getFireableTransitions(EMIConfiguration configuration) throws EMIException {
		if (configuration == null) {
			throw new EMIException("EMI synchronous client get fireable transitions stateless exception: configuration is null");
		}
		try {
			sendRequestGetFireableTransition(configuration);
			ArrayList<EMIFireableTransitionComposite> fireableTransitions = readFireableTransitions();
			return fireableTransitions;
		} catch (IOException e) {
			throw new EMIException("EMI synchronous client get fireable transitions stateless exception: " + e.getMessage());
		}
	}
	
	private ArrayList<EMIFireableTransitionComposite> readFireableTransitions() throws IOException {
		ArrayList<EMIFireableTransitionComposite> fireableTransitions = new ArrayList<EMIFireableTransitionComposite>();
		Header h = EMIProtocol.readHeader(getConnection());
		if (h.kind == EMIProtocol.RSP_FIREABLE_TRANSITIONS) {
			EMIProtocolFireableTransitionComposite.deserialize(fireableTransitions, getConnection().read(h.size));
			return fireableTransitions;
		} else {
			throw createException(h);
		}
	}
	
	/**
	 * Ask to the server to apply a given fireable transition to a given execution state.
	 * This call does not alter the current one of the server.
	 * @param transition
	 * @param configuration
	 * @throws EMIException
	 */
	public EMIConfiguration fireTransition(EMIFireableTransitionComposite transition, EMIConfiguration configuration) throws EMIException {
		if (transition == null) {
			throw new EMIException("EMI synchronous client fire transition stateless exception: transition is null");
		}
		if (configuration == null) {
			throw new EMIException("EMI synchronous client fire transition stateless exception: configuration is null");
		}
		try {
			sendRequestFireTransition(transition, configuration);
			EMIConfiguration returnConfiguration = readConfiguration();
			return returnConfiguration;
		} catch (IOException e) {
			throw new EMIException("EMI synchronous client fire transition stateless exception: " + e.getMessage());
		} 
	}

	/** 
	 * Ask to the server to evaluate some atomic relation in the current execution state.
	 * @param atoms
	 * @throws EMIException
	 */
	public boolean[] evaluateAtoms(EMIAtom[] atoms) throws EMIException {
		if (atoms == null) {
			throw new EMIException("EMI synchronous client evaluate atoms exception: atoms are null");
		}
		try {
			sendRequestEvaluateAtoms(atoms);
			boolean[] atomEvaluations = readEvaluationOfAtoms();
			return atomEvaluations;
		} catch (IOException e) {
			throw new EMIException("EMI synchronous client evaluate atoms exception: " + e.getMessage());
		} 
	}
	
	protected boolean[] readEvaluationOfAtoms() throws IOException {
		Header h = EMIProtocol.readHeader(getConnection());
		if (h.kind == EMIProtocol.RSP_ATOMS_EVALUATION) {
			boolean[] atomEvaluations = EMIProtocolAtoms.deserializeEvaluationResults(getConnection().read(h.size));
			return atomEvaluations;
		} else {
			throw createException(h);
		}
	}
	
	/**
	 * Ask to the server the translation of a given execution state.
	 * @param configuration
	 * @throws EMIException
	 */
	public String getTranslation(EMIConfiguration configuration) throws EMIException {
		if (configuration == null) {
			throw new EMIException("EMI synchronous client get translation: configuration is null");
		}
		try {
			sendRequestTranslate(configuration);
			String translatedConfiguration = readTranslationOfConfiguration();
			return translatedConfiguration;
		} catch (IOException e) {
			throw new EMIException("EMI synchronous client get translation: " + e.getMessage());
		} 
	}
	
	private String readTranslationOfConfiguration() throws IOException {
		Header h = EMIProtocol.readHeader(getConnection());
		if (h.kind == EMIProtocol.RSP_TRANSLATE_CONFIGURATION) {
			String translatedConfiguration = EMIProtocolTranslation.deserialize(getConnection().read(h.size));
			return translatedConfiguration;
		} else {
			throw createException(h);
		}
	}
	
	/**
	 * Ask to the server the translation of a given fireable transition from the current execution state.
	 * @param transition
	 * @throws EMIException
	 */
	public String getTranslation(EMIFireableTransitionComposite transition) throws EMIException {
		if (transition == null) {
			throw new EMIException("EMI synchronous client get translation: fireable transition is null");
		}
		try {
			sendRequestTranslate(transition);
			String translatedTransition = readTranslationOfFireableTransition();
			return translatedTransition;
		} catch (IOException e) {
			throw new EMIException("EMI synchronous client get translation: " + e.getMessage());
		} 
	}
	
	private String readTranslationOfFireableTransition() throws IOException {
		Header h = EMIProtocol.readHeader(getConnection());
		if (h.kind == EMIProtocol.RSP_TRANSLATE_FIREABLE_TRANSITION) {
			String translatedFireableTransition = EMIProtocolTranslation.deserialize(getConnection().read(h.size));
			return translatedFireableTransition;
		} else {
			throw createException(h);
		}
	}
	
	protected IOException createException(Header h) {
		IOException exception;
		switch (h.kind) {
			case EMIProtocol.RSP_ERROR:
				exception = new IOException("error message received");
				break;
			default:
				exception = new IOException("response " + h.kind + " is not expected");
		}
		return exception;
	}

}
