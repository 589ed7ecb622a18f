/*
 * Tests the standalone client, which connects straight to an interpreter process started on a
 * fresh port before each test. Atom evaluation and translation are each turned on or left out
 * through the constructor arguments. A service that was left out is expected to fail with an
 * EMIException whose message is the service name followed by ": not available".
 */
package emi.analysis.standalone.client;

import static emi.analysis.EMIProcesses.EMI_HOME;
import static emi.analysis.EMIProcesses.MODEL;
import static emi.analysis.EMIProcesses.freePort;
import static emi.analysis.EMIProcesses.startInterpreter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIAtom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The standalone client: straight to the interpreter, atoms and translation done in the client.
 */
public class StandaloneClientTest {

	private Process interpreter;
	private int port;

	@Before
	public void start() throws Exception {
		port = freePort();
		interpreter = startInterpreter(port);
	}

	@After
	public void stop() {
		interpreter.destroy();
	}

	private static void assertUnavailable(String message, EMIException e) {
		assertEquals(message + ": not available", e.getMessage());
	}

	@Test
	public void atomsOnly() throws Exception {
		// An EMI home is given and the translation arguments are null, so only atom evaluation is
		// expected to work.
		EMISynchronousStandaloneClient client = new EMISynchronousStandaloneClient("127.0.0.1", port, MODEL, EMI_HOME, null, null, null);
		client.reset();
		assertArrayEquals(new boolean[] { true, false },
				client.evaluateAtoms(new EMIAtom[] { new EMIAtom("store->ponger.cs == PONGER_WAITING"), new EMIAtom("store->ponger.od.total") }));
		try {
			client.getTranslation(client.getConfiguration());
			fail("no translation");
		} catch (EMIException e) {
			assertUnavailable("Translation", e);
		}
		client.close();
	}

	@Test
	public void translationOnly() throws Exception {
		// The five-argument constructor receives a dwarf tool and no EMI home, so only translation
		// is expected to work.
		EMISynchronousStandaloneClient client = new EMISynchronousStandaloneClient("127.0.0.1", port, MODEL, null, "objdump");
		assertTrue(client.getTranslation(client.reset()).contains("\"name\":\"cs\",\"value\":\"Start\""));
		try {
			client.evaluateAtoms(new EMIAtom[0]);
			fail("no atoms");
		} catch (EMIException e) {
			assertUnavailable("Atom evaluation", e);
		}
		client.close();
	}

	@Test
	public void atomsAndTranslation() throws Exception {
		// The eight-argument constructor enables both services, with host as the target and pahole
		// for translation.
		EMISynchronousStandaloneClient client = new EMISynchronousStandaloneClient("127.0.0.1", port, MODEL, EMI_HOME, "host", "", "make", "pahole");
		client.reset();
		assertTrue(client.getTranslation(client.getFireableTransitions().get(1)).contains("\"transitions\":[\"stop\"]"));
		assertArrayEquals(new boolean[] { true }, client.evaluateAtoms(new EMIAtom[] { new EMIAtom("store->pinger.cs == PINGER_START") }));
		client.close();
	}
}
