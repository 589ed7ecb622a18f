/*
 * Tests the EMI server as an intermediary between clients and an interpreter. Before each test, an
 * interpreter process and a server process connected to it start on fresh ports, and after each
 * test both are destroyed. The tests talk to the server through the synchronous or the
 * asynchronous client and compare its answers with values expected from the example model. They
 * cover stateful and stateless calls, diff mode, error answers, loss of the interpreter, and the
 * command-line front end. The server output is collected into a log so that its text can be
 * asserted on.
 */
package emi.analysis.server;

import static emi.analysis.EMIProcesses.MODEL;
import static emi.analysis.EMIProcesses.freePort;
import static emi.analysis.EMIProcesses.logged;
import static emi.analysis.EMIProcesses.run;
import static emi.analysis.EMIProcesses.startInterpreter;
import static emi.analysis.EMIProcesses.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emi.analysis.client.EMIAsynchronousClient;
import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIAtom;
import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransition;
import emi.analysis.model.EMIFireableTransitionComposite;
import emi.analysis.protocol.EMIProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The EMI server as a proxy between the analysis clients and the interpreter stand-in.
 */
public class ServerTest {

	private Process interpreter;
	private Process server;
	private int interpreterPort;
	private int serverPort;
	private final StringBuffer serverLog = new StringBuffer();

	@Before
	public void start() throws Exception {
		interpreterPort = freePort();
		serverPort = freePort();
		interpreter = startInterpreter(interpreterPort);
		server = startServer(serverLog, "-p", "" + interpreterPort, "-P", "" + serverPort);
	}

	@After
	public void stop() {
		server.destroy();
		interpreter.destroy();
	}

	/**
	 * Builds a composite holding one transition. The tr argument ends up as the content array, and
	 * 0 fills the field that prints as tr; for example, transition(0, 1, 3) prints as "ao: 0 cs: 1
	 * tr: 0 content: [3]".
	 */
	private static EMIFireableTransitionComposite transition(int ao, int cs, int tr) {
		return new EMIFireableTransitionComposite(Collections.singletonList(new EMIFireableTransition(ao, cs, 0, new int[] { tr })));
	}

	@Test
	public void synchronousClientThroughTheServer() throws Exception {
		EMISynchronousClient client = new EMISynchronousClient("127.0.0.1", serverPort);
		EMIConfiguration initial = client.reset();
		// The expected size and the data values at given indexes are fixed by the example model
		// the interpreter runs.
		assertEquals(68, initial.getSize());
		List<EMIFireableTransitionComposite> fireables = client.getFireableTransitions();
		assertEquals("[ao: 0 cs: 1 tr: 0 content: [1], ao: 0 cs: 1 tr: 0 content: [3]]", fireables.toString());

		// stateful: send Ping(0), pinger goes to Sent and ponger's pool holds the Ping
		client.fireTransition(fireables.get(0));
		EMIConfiguration sent = client.getConfiguration();
		assertEquals(2, sent.getData().get(0));
		assertEquals(1, sent.getData().get(32));
		assertEquals("[ao: 0 cs: 2 tr: 0 content: [2], ao: 1 cs: 1 tr: 0 content: [1]]", client.getFireableTransitions().toString());

		// stateless: computed from the configuration given, which becomes the current one
		assertEquals(2, client.getFireableTransitions(initial).size());
		EMIConfiguration stopped = client.fireTransition(fireables.get(1), initial);
		assertEquals(3, stopped.getData().get(0));
		assertEquals(stopped, client.getConfiguration());
		assertTrue(client.getFireableTransitions(stopped).isEmpty());

		// setConfiguration is stateful, so afterwards getConfiguration must return the
		// configuration that was passed in.
		client.setConfiguration(sent);
		assertEquals(sent, client.getConfiguration());

		// a transition that is not fireable in the configuration is answered by an error
		try {
			// transition(1, 2, 2) is ao 1, cs 2, content [2], which matches neither of initial's
			// fireable transitions. The server answers with an error, and the client raises an
			// EMIException whose message names the call.
			client.fireTransition(transition(1, 2, 2), initial);
			fail("not fireable");
		} catch (EMIException e) {
			assertEquals("EMI synchronous client fire transition stateless exception: error message received", e.getMessage());
		}
		client.close();
	}

	@Test
	public void diffModeKeepsClientAndInterpreterInStep() throws Exception {
		EMISynchronousClient client = new EMISynchronousClient("127.0.0.1", serverPort);
		EMIConfiguration initial = client.reset();
		// Starting diff mode answers with the current configuration, which here is the one that
		// reset has just returned.
		assertEquals(initial, client.startDiffMode());
		assertTrue(client.isDiffMode());
		// transition(0, 1, 1) equals the first fireable transition of initial (content [1]), and
		// each later stateless fire starts from the result of the previous one.
		EMIConfiguration sent = client.fireTransition(transition(0, 1, 1), initial);
		EMIConfiguration received = client.fireTransition(transition(1, 1, 1), sent);
		assertEquals(1, received.getData().get(64));
		assertEquals(2, client.getFireableTransitions(received).size());
		client.setConfiguration(sent);
		assertEquals(sent, client.getConfiguration());
		// In diff mode, reset still returns the initial configuration, and after stopDiffMode that
		// configuration is expected to remain the current one.
		assertEquals(initial, client.reset());
		client.stopDiffMode();
		assertEquals(initial, client.getConfiguration());
		client.close();
	}

	@Test
	public void errorAnswers() throws Exception {
		EMISynchronousClient client = new EMISynchronousClient("127.0.0.1", serverPort);
		client.reset();
		// translation is not enabled (-T)
		try {
			client.getTranslation(client.getConfiguration());
			fail("no translation");
		} catch (EMIException e) {
			assertEquals("EMI synchronous client get translation: error message received", e.getMessage());
		}
		client.close();
	}

	@Test
	public void interpreterGoneSendsTheClientAnError() throws Exception {
		EMISynchronousClient client = new EMISynchronousClient("127.0.0.1", serverPort);
		client.reset();
		// With the interpreter gone in the middle of a session, the server is expected to push an
		// error to the client that nobody asked for, and then to exit on its own.
		interpreter.destroy();
		// Reads the raw protocol header from the client's connection, because no request is
		// pending that the client methods could wait on.
		EMIProtocol.Header header = EMIProtocol.readHeader(client.getConnection());
		assertEquals(EMIProtocol.RSP_ERROR, header.kind);
		// waitFor returns false if the server is still running after 10 seconds.
		assertTrue(server.waitFor(10, TimeUnit.SECONDS));
		assertTrue(logged(serverLog, "Interpreter dispatch stop"));
	}

	@Test
	public void asynchronousClientThroughTheServer() throws Exception {
		// One queue serves every callback, so each poll returns the answer to the request just
		// sent, and it is cast to the type that request produces.
		BlockingQueue<Object> answers = new ArrayBlockingQueue<>(16);
		EMIAsynchronousClient client = new EMIAsynchronousClient("127.0.0.1", serverPort, new EMIAsynchronousClient.ICallBack() {
			public void onStartDiffMode(Boolean isDiffMode, EMIConfiguration configuration) {
				answers.add(isDiffMode);
			}
			public void onReceiveConfiguration(EMIConfiguration configuration) {
				answers.add(configuration);
			}
			public void onReceiveFirableTransitions(ArrayList<EMIFireableTransitionComposite> fireableTransitions) {
				answers.add(fireableTransitions);
			}
			public void onReceiveEvaluateAtoms(boolean[] atomEvaluations) {
				answers.add(atomEvaluations);
			}
			public void onReceiveTranslationOfConfiguration(String translatedConfiguration) {
				answers.add(translatedConfiguration);
			}
			public void onReceiveTranslationOfFireableTransition(String translatedTransition) {
				answers.add(translatedTransition);
			}
			public void onError(String error) {
				answers.add(error);
			}
			public void onDisconnected(String message) {
			}
		});
		client.reset();
		// poll returns null after 10 seconds, so a missing answer makes the assertions fail
		// instead of leaving the test hanging.
		EMIConfiguration initial = (EMIConfiguration) answers.poll(10, TimeUnit.SECONDS);
		client.getFireableTransitions();
		assertEquals(2, ((List<?>) answers.poll(10, TimeUnit.SECONDS)).size());
		// A stateless fire of content [3] from initial is expected to give data[0] == 3, like the
		// stopped configuration in the synchronous test.
		client.fireTransition(transition(0, 1, 3), initial);
		EMIConfiguration stopped = (EMIConfiguration) answers.poll(10, TimeUnit.SECONDS);
		assertEquals(3, stopped.getData().get(0));
		client.startDiffMode();
		assertEquals(Boolean.TRUE, answers.poll(10, TimeUnit.SECONDS));
		client.reset();
		assertEquals(initial, answers.poll(10, TimeUnit.SECONDS));
		client.getTranslation(initial);
		// Errors reach the callback as the bare message text, without the call-specific prefix
		// that the synchronous client puts in its exception.
		assertEquals("error message received", answers.poll(10, TimeUnit.SECONDS));
		// This server was started without -A or -T, and both the translation request and the atom
		// request are expected to come back as errors.
		client.evaluateAtoms(new EMIAtom[0]);
		assertEquals("error message received", answers.poll(10, TimeUnit.SECONDS));
		client.close();
	}

	@Test
	public void commandLine() throws Exception {
		// run waits for each JVM to exit and returns stdout and stderr together, so options and
		// paths are checked through the messages printed.
		String help = run("emi.analysis.server.Main", "-h");
		assertTrue(help, help.startsWith("Usage:") && help.contains("--atom-evaluation"));
		assertTrue(run("emi.analysis.server.Main", "-v").contains("Version under development"));
		String bad = run("emi.analysis.server.Main", "-z");
		assertTrue(bad, bad.startsWith("Usage:") && bad.contains("\"-z\" is not a valid option"));
		assertTrue(run("emi.analysis.server.Main", "-A", "-u", MODEL, "-e", "/nowhere").contains("EMI home directory path: /nowhere does not exist"));
		assertTrue(run("emi.analysis.server.Main", "-A", "-u", MODEL, "-e", "stubs").contains("is not a valid EMI home"));
		assertTrue(run("emi.analysis.server.Main", "-T", "-u", "stubs/models").contains("is not a valid EMI model"));
		assertTrue(run("emi.analysis.server.Main", "-T").contains("The EMI model must be set"));
		// A port that freePort has just released has no listener, so the server's connection to
		// the interpreter is refused and the server must never print its listening line.
		int closed = freePort();
		String refused = run("emi.analysis.server.Main", "-p", "" + closed, "-P", "" + freePort());
		assertTrue(refused, refused.contains("Can't connect by TCP to the server @127.0.0.1:" + closed));
		assertFalse(refused.contains("EMI Server @any"));
	}
}
