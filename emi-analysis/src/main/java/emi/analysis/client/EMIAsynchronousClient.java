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
 * The EMI asynchronous client is a convenient way to 
 * asynchronously communicate with the EMI server using
 * the TCP protocol. 
 * Whenever a response is received by the client a callback 
 * is called with the result as parameter.
 * Concurrent communications are allowed, i.e., a client can
 * send concurrently several requests without waiting for any 
 * response. Blocking mechanisms must then be managed by the
 * response callback.
 *
 */
public final class EMIAsynchronousClient extends AEMIClient {
	
	private ICallBack callback;
	private Dispatcher dispatcher;
	
	/**
	 * Call back functions associated with the response of each request sent by the client.
	 *
	 */
	public interface ICallBack {
		/**
		 * Called when the response to a start diff mode request is received.
		 * @param isDiffMode true if diff mode has been turned on, otherwise false.
		 * @param configuration configuration received from the server, null if the diff mode is off.
		 */
		public void onStartDiffMode(Boolean isDiffMode, EMIConfiguration configuration);
		/**
		 * Called when the client receives a result of execution state (configuration).
		 * @param configuration requested configuration
		 */
		public void onReceiveConfiguration(EMIConfiguration configuration);
		/**
		 * Called when the client receives the requested fireable transitions.
		 * @param fireableTransitions an array-list of composite fireable transitions.
		 */
		public void onReceiveFirableTransitions(ArrayList<EMIFireableTransitionComposite> fireableTransitions);
		/**
		 * Called when the client receives the requested atomic relation evaluation results of the current execution state.
		 * @param atomEvaluations the results as array of booleans.
		 */
		public void onReceiveEvaluateAtoms(boolean[] atomEvaluations);
		/**
		 * Called when the client receives the translation of the requested execution state.
		 * @param translatedConfiguration
		 */
		public void onReceiveTranslationOfConfiguration(String translatedConfiguration);
		/**
		 * Called when the client receives the translation of the requested fireable transition from the current execution state.
		 * @param translatedTransition
		 */
		public void onReceiveTranslationOfFireableTransition(String translatedTransition);
		/**
		 * Called when an error message is received by the client.
		 * @param error
		 */
		public void onError(String error);
		/**
		 * Called when the client is disconnected from the server.
		 * @param message
		 */
		public void onDisconnected(String message);
	}
	
	private final static class Dispatcher extends Thread {

		
		private boolean isRunning;
		private EMIAsynchronousClient client;
		
		private Dispatcher(EMIAsynchronousClient client) {
			this.client = client;
			this.isRunning = false;
		}
		
		public void run() {
			isRunning = true;
			while (isRunning) {
				try {
					Header h = EMIProtocol.readHeader(client.getConnection());
					dispatch(h);
				} catch (IOException | RuntimeException e) {
					isRunning = false;
					client.callback.onDisconnected("EMI asynchronous client dispatch stop: " + e.getMessage());
				}
			}
		}
		
		private void stopRunning() {
			isRunning = false;
		}

		private void dispatch(Header h) throws IOException {
			EMIConfiguration configuration;
			switch (h.kind) {
				case EMIProtocol.RSP_ERROR:
					client.callback.onError("error message received");
					break;
				case EMIProtocol.RSP_DIFF_AVAILABLE:
					configuration = client.readResponseStartDiffMode(h);
					client.callback.onStartDiffMode(client.isDiffMode(), configuration);
					break;
				case EMIProtocol.RSP_CONFIGURATION:
					configuration = EMIProtocolConfiguration.deserialize(
						client.getConnection().read(h.size));
					client.callback.onReceiveConfiguration(configuration);
					break;
				case EMIProtocol.RSP_CONFIGURATION_DIFF:
					configuration = client.readResponseGetConfigurationDiff(h);
					client.callback.onReceiveConfiguration(configuration);
					break;
				case EMIProtocol.RSP_FIREABLE_TRANSITIONS:
					ArrayList<EMIFireableTransitionComposite> fireableTransitions = new ArrayList<EMIFireableTransitionComposite>();
					EMIProtocolFireableTransitionComposite.deserialize(fireableTransitions, client.getConnection().read(h.size));
					client.callback.onReceiveFirableTransitions(fireableTransitions);
					break;
				case EMIProtocol.RSP_ATOMS_EVALUATION:
					boolean[] atomEvaluations = EMIProtocolAtoms.deserializeEvaluationResults(
						client.getConnection().read(h.size));
					client.callback.onReceiveEvaluateAtoms(atomEvaluations);
					break;
				case EMIProtocol.RSP_TRANSLATE_CONFIGURATION: {
					String translatedConfiguration = EMIProtocolTranslation.deserialize(
						client.getConnection().read(h.size));
					client.callback.onReceiveTranslationOfConfiguration(translatedConfiguration);
					break;
				}
				case EMIProtocol.RSP_TRANSLATE_FIREABLE_TRANSITION: {
					String translatedTransition = EMIProtocolTranslation.deserialize(
						client.getConnection().read(h.size));
					client.callback.onReceiveTranslationOfFireableTransition(translatedTransition);
					break;
				}
				default:
					throw new IOException("the received message kind is not in the protocol");
			}
		}
	}
	
	/**
	 * Create a new client and connect it to a given server.
	 * The callback object must be provided to receive the responses.
	 * @param address server address
	 * @param port server port number
	 * @param callback responses callback
	 * @throws EMIException
	 */
	public EMIAsynchronousClient(String address, int port, ICallBack callback) throws EMIException {
		super(address, port);
		this.callback = callback;
		this.dispatcher = new Dispatcher(this);
		this.dispatcher.start();
	}
	
	/**
	 * Close the connection to the server, thus the client can send no more requests.
	 */
	public void close() throws IOException {
		try {
			this.dispatcher.stopRunning();
			super.close();
		} catch (IOException e) {
			throw new IOException("EMI asynchronous client exception: " + e.getMessage());
		}
	}
	
	/**
	 * Turn on the diff-mode, such that the server sends to the clients just 
	 * the differences between the configurations.
	 * @throws EMIException
	 */
	public void startDiffMode() throws EMIException {
		try {
			EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_ASK_DIFF_AVAILABLE));
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client start diff mode exception: " + e.getMessage());
		}
	}
	
	/**
	 * Reset the execution state of the server to the initial one.
	 * @throws EMIException
	 */
	public void reset() throws EMIException {
		try {
			if (isDiffMode()) {
				EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_RESET_DIFF));
			} else {
				EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_RESET));
			}
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client reset exception: " + e.getMessage());
		}
	}
	
	/**
	 * Ask to the server to send the current execution state.
	 * @throws EMIException
	 */
	public void getConfiguration() throws EMIException {
		try {
			if (isDiffMode()) {
				EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_GET_CONFIGURATION_DIFF));
			} else {
				EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_GET_CONFIGURATION));
			}
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client get configuration exception: " + e.getMessage());
		}
	}
	
	/**
	 * Ask to the server to send the list of fireable transition in the current execution state.
	 * @throws EMIException
	 */
	public void getFireableTransitions() throws EMIException {
		try {
			EMIProtocol.writeHeader(getConnection(), new Header(EMIProtocol.REQ_GET_FIREABLE_TRANSITIONS));
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client get fireable transition exception: " + e.getMessage());
		}
	}	
	
	/**
	 * Ask to the server to send the list of fireable transition of a given execution state.
	 * @param configuration
	 * @throws EMIException
	 */
	public void getFireableTransitions(EMIConfiguration configuration) throws EMIException {
		if (configuration == null) {
			throw new EMIException("EMI asynchronous client get fireable transitions stateless exception: configuration is null");
		}
		try {
			sendRequestGetFireableTransition(configuration);
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client get fireable transitions stateless exception: " + e.getMessage());
		}
	}
	
	/**
	 * Ask to the server to apply a given fireable transition to a given execution state.
	 * This call does not alter the current one of the server.
	 * @param transition
	 * @param configuration
	 * @throws EMIException
	 */
	public void fireTransition(EMIFireableTransitionComposite transition, EMIConfiguration configuration) throws EMIException {
		if (transition == null) {
			throw new EMIException("EMI asynchronous client fire transition stateless exception: transition is null");
		}
		if (configuration == null) {
			throw new EMIException("EMI asynchronous client fire transition stateless exception: configuration is null");
		}
		try {
			sendRequestFireTransition(transition, configuration);
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client fire transition stateless exception: " + e.getMessage());
		} 
	}

	/** 
	 * Ask to the server to evaluate some atomic relation in the current execution state.
	 * @param atoms
	 * @throws EMIException
	 */
	public void evaluateAtoms(EMIAtom[] atoms) throws EMIException {
		if (atoms == null) {
			throw new EMIException("EMI asynchronous client evaluate atoms exception: atoms are null");
		}
		try {
			sendRequestEvaluateAtoms(atoms);
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client evaluate atoms exception: " + e.getMessage());
		}
	}
	
	/**
	 * Ask to the server the translation of a given execution state.
	 * @param configuration
	 * @throws EMIException
	 */
	public void getTranslation(EMIConfiguration configuration) throws EMIException {
		if (configuration == null) {
			throw new EMIException("EMI asynchronous client get translation: configuration is null");
		}
		try {
			sendRequestTranslate(configuration);
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client get translation: " + e.getMessage());
		} 
	}
	
	/**
	 * Ask to the server the translation of a given fireable transition from the current execution state.
	 * @param transition
	 * @throws EMIException
	 */
	public void getTranslation(EMIFireableTransitionComposite transition) throws EMIException {
		if (transition == null) {
			throw new EMIException("EMI asynchronous client get translation: fireable transition is null");
		}
		try {
			sendRequestTranslate(transition);
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client get translation: " + e.getMessage());
		} 
	}
}
