/*
 * Drives an EMI server through one scripted session, with either the blocking client or the
 * callback client, and prints each answer. The synchronous run mixes stateful calls, which act on
 * the server's current configuration, with stateless calls that take a configuration argument, and
 * then switches to diff mode. The asynchronous run turns callbacks into queue entries. Each
 * callback that carries an answer adds a text line to a shared queue, and the configuration and
 * transition-list callbacks also feed their own queues so the main thread can reuse those values.
 * After each request the main thread waits, for a bounded time, on the shared queue.
 */
package emi.analysis.example;

import emi.analysis.client.EMIAsynchronousClient;
import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransitionComposite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Example of the analysis clients: runs each request through an EMI server, with the
 * synchronous client or with the asynchronous one (the server serves one client a run).
 * Arguments: sync|async [address [port]] of the EMI server (default: 127.0.0.1 12346).
 */
public final class ClientExample {

	private ClientExample() {
	}

	public static void main(String[] args) throws Exception {
		// The address is the second argument and the port is the third, so a port can be given
		// only after an address; with one argument or none, both defaults apply.
		String address = args.length > 1 ? args[1] : "127.0.0.1";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 12346;
		// Anything other than exactly "async" as the first argument, including no argument at all,
		// selects the synchronous run.
		if (args.length > 0 && "async".equals(args[0])) {
			runAsynchronous(address, port);
		} else {
			runSynchronous(address, port);
		}
	}

	private static void runSynchronous(String address, int port) throws EMIException, IOException {
		EMISynchronousClient client = new EMISynchronousClient(address, port);
		EMIConfiguration initial = client.reset();
		System.out.println("reset: " + initial);
		System.out.println("configuration: " + client.getConfiguration());
		ArrayList<EMIFireableTransitionComposite> fireables = client.getFireableTransitions();
		System.out.println("fireable transitions: " + fireables.size());
		for (EMIFireableTransitionComposite fireable : fireables) {
			System.out.println("  " + fireable);
		}
		// Fires the first transition that was listed; if the list were empty, get(0) would throw
		// IndexOutOfBoundsException here.
		client.fireTransition(fireables.get(0));
		EMIConfiguration fired = client.getConfiguration();
		System.out.println("after firing the first one: " + fired);
		// The stateless calls pass the saved initial configuration, so their answers are computed
		// from it and not from the configuration reached by the firing above.
		System.out.println("stateless, fireable from the initial configuration: " + client.getFireableTransitions(initial).size());
		System.out.println("stateless, the last one fired from the initial configuration: "
				+ client.fireTransition(fireables.get(fireables.size() - 1), initial));
		// Puts back the configuration captured after the first firing, because the stateless calls
		// above can change which configuration is current.
		client.setConfiguration(fired);
		System.out.println("set back, configuration: " + client.getConfiguration());
		System.out.println("diff mode: " + client.startDiffMode());
		System.out.println("diff mode reset: " + client.reset());
		System.out.println("diff mode, stateless fire: " + client.fireTransition(fireables.get(0), initial));
		client.close();
	}

	private static void runAsynchronous(String address, int port) throws Exception {
		// Each queue holds at most 16 entries, and add throws IllegalStateException when a queue
		// is full, so the answers must keep being drained by print.
		BlockingQueue<String> answers = new ArrayBlockingQueue<>(16);
		BlockingQueue<EMIConfiguration> configurations = new ArrayBlockingQueue<>(16);
		BlockingQueue<ArrayList<EMIFireableTransitionComposite>> fireableLists = new ArrayBlockingQueue<>(16);
		EMIAsynchronousClient asynchronousClient = new EMIAsynchronousClient(address, port, new EMIAsynchronousClient.ICallBack() {
			public void onStartDiffMode(Boolean isDiffMode, EMIConfiguration configuration) {
				answers.add("diff mode " + isDiffMode + ": " + configuration);
			}
			public void onReceiveConfiguration(EMIConfiguration configuration) {
				configurations.add(configuration);
				answers.add("configuration: " + configuration);
			}
			public void onReceiveFirableTransitions(ArrayList<EMIFireableTransitionComposite> fireableTransitions) {
				fireableLists.add(fireableTransitions);
				answers.add("fireable transitions: " + fireableTransitions.size());
			}
			public void onReceiveEvaluateAtoms(boolean[] atomEvaluations) {
				answers.add("atoms: " + Arrays.toString(atomEvaluations));
			}
			public void onReceiveTranslationOfConfiguration(String translatedConfiguration) {
				answers.add("translation: " + translatedConfiguration);
			}
			public void onReceiveTranslationOfFireableTransition(String translatedTransition) {
				answers.add("translation: " + translatedTransition);
			}
			public void onError(String error) {
				answers.add("error: " + error);
			}
			public void onDisconnected(String message) {
			}
		});
		asynchronousClient.reset();
		print(answers);
		asynchronousClient.getConfiguration();
		// take has no timeout, unlike print, so a configuration answer that never arrives blocks
		// here instead of failing.
		EMIConfiguration initial = configurations.take();
		print(answers);
		asynchronousClient.getFireableTransitions();
		ArrayList<EMIFireableTransitionComposite> fireables = fireableLists.take();
		print(answers);
		asynchronousClient.fireTransition(fireables.get(0));
		asynchronousClient.getConfiguration();
		print(answers);
		asynchronousClient.getFireableTransitions(initial);
		print(answers);
		asynchronousClient.fireTransition(fireables.get(0), initial);
		print(answers);
		asynchronousClient.setConfiguration(initial);
		asynchronousClient.startDiffMode();
		print(answers);
		asynchronousClient.getConfiguration();
		print(answers);
		asynchronousClient.close();
	}

	private static void print(BlockingQueue<String> answers) throws InterruptedException, EMIException {
		// Waits up to 5 seconds for the next answer line. poll returns null on timeout, and that
		// null is turned into an EMIException so the script stops instead of printing answers out
		// of step.
		String answer = answers.poll(5, TimeUnit.SECONDS);
		if (answer == null) {
			throw new EMIException("EMI client example exception: no answer");
		}
		System.out.println(answer);
	}
}
