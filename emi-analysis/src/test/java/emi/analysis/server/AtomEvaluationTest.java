/*
 * Tests atom evaluation. For each test it starts an interpreter process and an EMI server process
 * on fresh ports, with the server's atom service enabled, and talks to the server through a
 * synchronous client. The server output is captured so the tests can assert on its log messages,
 * and compiled atom files are found on disk by target and atom id. The tests cover evaluation
 * across configurations, reuse of compiled atoms, recovery after errors, and a target other than
 * host.
 */
package emi.analysis.server;

import static emi.analysis.EMIProcesses.EMI_HOME;
import static emi.analysis.EMIProcesses.MODEL;
import static emi.analysis.EMIProcesses.freePort;
import static emi.analysis.EMIProcesses.logged;
import static emi.analysis.EMIProcesses.startInterpreter;
import static emi.analysis.EMIProcesses.startServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIAtom;
import emi.analysis.model.EMIConfiguration;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * The atom evaluation service of the EMI server (-A), on the interpreter stand-in.
 */
public class AtomEvaluationTest {

	private Process interpreter;
	private Process server;
	private final StringBuffer serverLog = new StringBuffer();

	/**
	 * Builds the server command line from the fixed options and appends any extra options at the
	 * end. The interpreter gets the same target as its extra argument. Both processes are kept in
	 * fields so that stop can destroy them.
	 */
	private EMISynchronousClient start(String target, String... options) throws Exception {
		int interpreterPort = freePort();
		int serverPort = freePort();
		interpreter = startInterpreter(interpreterPort, target);
		String[] args = { "-p", "" + interpreterPort, "-P", "" + serverPort, "-A", "-u", MODEL, "-e", EMI_HOME, "-t", target, "-la" };
		String[] all = new String[args.length + options.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(options, 0, all, args.length, options.length);
		server = startServer(serverLog, all);
		return new EMISynchronousClient("127.0.0.1", serverPort);
	}

	@After
	public void stop() {
		server.destroy();
		interpreter.destroy();
	}

	/**
	 * Path of an atom's compiled file under the model directory; for example, target host with
	 * extension .so gives MODEL/atoms/build/host/atom_<id>.so.
	 */
	private static File compiled(EMIAtom atom, String target, String extension) {
		return new File(MODEL + "/atoms/build/" + target + "/atom_" + atom.getIdHexa() + extension);
	}

	@Test
	public void atomsOnSeveralConfigurations() throws Exception {
		EMISynchronousClient client = start("host");
		EMIAtom start = new EMIAtom("store->pinger.cs == PINGER_START");
		EMIAtom pool = new EMIAtom("store->ponger.ep.nbEvents > 0");
		EMIAtom count = new EMIAtom("store->pinger.od.count == 1");
		EMIAtom[] atoms = { start, pool, count };
		EMIConfiguration initial = client.reset();
		assertArrayEquals(new boolean[] { true, false, false }, client.evaluateAtoms(atoms));
		// Records when the file was last modified before further evaluations, so a recompilation
		// later would show up as a different time.
		long compiledAt = compiled(start, "host", ".so").lastModified();
		client.fireTransition(client.getFireableTransitions().get(0));
		assertArrayEquals(new boolean[] { false, true, true }, client.evaluateAtoms(atoms));

		// two new atoms: the fifth atom takes the bank of the first one
		EMIAtom total = new EMIAtom("store->ponger.od.total == 0");
		EMIAtom received = new EMIAtom("store->ponger.od.received == 0");
		assertArrayEquals(new boolean[] { true, true }, client.evaluateAtoms(new EMIAtom[] { total, received }));
		// Atoms take slots in turn: start is 0, pool is 1, count is 2 and total is 3, so received,
		// the fifth, is expected to load into slot 0.
		assertTrue(logged(serverLog, "Loaded atom [0]: *[" + received.getIdHexa()));
		client.setConfiguration(initial);
		assertArrayEquals(new boolean[] { true }, client.evaluateAtoms(new EMIAtom[] { start }));
		// Slot 0 now holds received, so start is expected to be loaded again into the next slot in
		// turn, which is 1.
		assertTrue(logged(serverLog, "Loaded atom [1]: *[" + start.getIdHexa()));
		// an atom met again is loaded again, not compiled again
		assertEquals(compiledAt, compiled(start, "host", ".so").lastModified());
		client.close();
	}

	@Test
	public void errorsLeaveTheServerServing() throws Exception {
		EMISynchronousClient client = start("host");
		client.reset();
		// Five atoms is one more than the limit of 4 that the server log is expected to report.
		EMIAtom[] five = new EMIAtom[5];
		for (int i = 0; i < five.length; i++) {
			five[i] = new EMIAtom("store->pinger.od.count == " + i);
		}
		try {
			client.evaluateAtoms(five);
			fail("too many atoms");
		} catch (EMIException e) {
			// The client sees only an EMIException, so the cause is checked in the server log
			// instead.
			assertTrue(logged(serverLog, "too many atoms to evaluate (limit: 4)"));
		}
		try {
			client.evaluateAtoms(new EMIAtom[] { new EMIAtom("store->nothing") });
			fail("does not compile");
		} catch (EMIException e) {
			assertTrue(logged(serverLog, "compilation error on atom"));
		}
		// After both failures, the same connection is still expected to answer a valid request.
		assertArrayEquals(new boolean[] { true }, client.evaluateAtoms(new EMIAtom[] { five[0] }));
		client.close();
	}

	@Test
	public void anotherTargetIsSentTheCompiledAtom() throws Exception {
		// The extra options name a compiler and a build tool, and for this target the check
		// expects a .bin file instead of the .so file used for host.
		EMISynchronousClient client = start("embedded", "-c", "gcc", "-m", "make");
		client.reset();
		EMIAtom waiting = new EMIAtom("store->ponger.cs == PONGER_WAITING");
		assertArrayEquals(new boolean[] { true }, client.evaluateAtoms(new EMIAtom[] { waiting }));
		assertTrue(compiled(waiting, "embedded", ".bin").isFile());
		assertTrue(logged(serverLog, "Target: embedded"));
		client.close();
	}
}
