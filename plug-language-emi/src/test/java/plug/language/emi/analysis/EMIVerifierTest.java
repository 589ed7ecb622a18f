/*
 * Before each test, a runtime is built over a standalone client to a freshly started interpreter,
 * with an EMIVerifier on it. The tests call the verifier directly: deadlock detection with
 * standard output captured, LTL checks, and atom evaluation after the interpreter is gone.
 * Afterwards the runtime is closed before the interpreter is destroyed.
 */
package plug.language.emi.analysis;

import static emi.analysis.EMIProcesses.EMI_HOME;
import static emi.analysis.EMIProcesses.MODEL;
import static emi.analysis.EMIProcesses.freePort;
import static emi.analysis.EMIProcesses.startInterpreter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import emi.analysis.standalone.client.EMISynchronousStandaloneClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plug.language.emi.runtime.EMIRuntime;

/**
 * EMIVerifier as a library, on a runtime of the example model.
 */
public class EMIVerifierTest {

	private Process interpreter;
	private EMIRuntime runtime;
	private EMIVerifier verifier;

	@Before
	public void start() throws Exception {
		int port = freePort();
		interpreter = startInterpreter(port);
		runtime = new EMIRuntime(new EMISynchronousStandaloneClient("127.0.0.1", port, MODEL, EMI_HOME, null, null, null));
		verifier = new EMIVerifier(runtime);
	}

	@After
	public void stop() {
		runtime.close();
		interpreter.destroy();
	}

	@Test
	public void detectDeadlocks() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is redirected into a buffer and restored in finally, so a failing detection
		// cannot leave later tests printing into it.
		System.setOut(new PrintStream(printed));
		try {
			verifier.detectDeadlocks();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Detection result: 3 deadlocks detected."));
	}

	@Test
	public void recursiveSearch() throws Exception {
		// a deadlock stutters: pinger stays Done
		assertTrue(verifier.verifyProperty("<> [] |store->pinger.cs == PINGER_DONE|", true));
		// This fails because a run that stutters in Done never returns to PINGER_START.
		assertEquals(false, verifier.verifyProperty("[] <> |store->pinger.cs == PINGER_START|", true));
	}

	@Test
	public void interpreterGoneFailsTheValuation() throws Exception {
		EMIAtomicPropositionEvaluator evaluator = runtime.getAtomicPropositionEvaluator();
		evaluator.registerAtomicPropositions(new String[] { "store->pinger.cs == PINGER_DONE" });
		// Atoms are registered and one reset is done while the interpreter is alive; waitFor then
		// ensures it has exited before evaluation is attempted.
		runtime.initialConfigurations();
		interpreter.destroy();
		interpreter.waitFor();
		IllegalStateException gone = assertThrows(IllegalStateException.class, () -> evaluator.getAtomicPropositionValuations(null));
		// The evaluator turns the lost connection into an IllegalStateException with its own
		// prefix.
		assertTrue(gone.getMessage(), gone.getMessage().startsWith("EMI atomic proposition exception: "));
	}
}
