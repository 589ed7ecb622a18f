/*
 * Drives EMIPlugin through its loader with temporary .emi settings files. In standalone and remote
 * mode alike, the runtime's view must show the example model's first active object, its state and
 * its first two transitions. Loading the same file twice gives the identical runtime, a different
 * file gives a new one, and an unknown mode fails with IllegalStateException.
 */
package plug.language.emi;

import static emi.analysis.EMIProcesses.MODEL;
import static emi.analysis.EMIProcesses.freePort;
import static emi.analysis.EMIProcesses.startInterpreter;
import static emi.analysis.EMIProcesses.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import emi.analysis.model.EMIFireableTransitionComposite;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import plug.core.view.ConfigurationItem;
import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.language.emi.runtime.EMIRuntime;

/**
 * The EMI plugin in its host: the loader on .emi settings files, and the runtime view.
 */
public class PluginTest {

	private Process interpreter;
	private Process server;

	@After
	public void stop() {
		if (server != null) {
			server.destroy();
		}
		// Every test starts an interpreter, so only server needs a null check.
		interpreter.destroy();
	}

	private static File settings(String... lines) throws Exception {
		// Each call creates a new file, so two calls with nearly the same lines still give
		// different URIs.
		File file = File.createTempFile("PingPong", ".emi");
		file.deleteOnExit();
		Files.write(file.toPath(), List.of(lines));
		return file;
	}

	private static void assertView(EMIPlugin plugin, EMIRuntime runtime) {
		EMIRuntimeView view = (EMIRuntimeView) plugin.getRuntimeView(runtime);
		PlugRuntimeConfiguration initial = runtime.initialConfigurations().iterator().next();
		// The first item is the store; its first child is pinger, whose first child is the leaf
		// "cs = Start" in the "name = value" form.
		ConfigurationItem store = view.getConfigurationItems(initial).get(0);
		ConfigurationItem pinger = store.getChildren().get(0);
		assertEquals("pinger", pinger.getName());
		assertEquals("cs = Start", pinger.getChildren().get(0).getName());
		List<EMIFireableTransitionComposite> fireables = runtime.fireableTransitionsFrom(initial);
		// Index 0 is send and index 1 is stop from the initial configuration; both description
		// methods give the same one-line form.
		assertEquals("pinger: Start -[send]-> Sent", view.getFireableTransitionDescription(fireables.get(0)));
		assertEquals("pinger: Start -[stop]-> Done", view.getActionDescription(fireables.get(1)));
	}

	@Test
	public void standaloneSettingsFile() throws Exception {
		int port = freePort();
		interpreter = startInterpreter(port);
		File file = settings("mode=standalone", "port=" + port, "emiModel=" + new File(MODEL).getAbsolutePath(),
				"emiHome=stubs/emi-home", "dwarfTool=objdump");
		EMIPlugin plugin = new EMIPlugin();
		EMIRuntime runtime = plugin.getLoader().getRuntime(file.toURI(), Collections.emptyMap());
		assertView(plugin, runtime);
		// The same URI yields the identical runtime object, not a new connection.
		assertSame(runtime, plugin.getLoader().getRuntime(file.toURI(), Collections.emptyMap()));
		File other = settings("mode=standalone", "port=" + port, "emiModel=" + new File(MODEL).getAbsolutePath(),
				"emiHome=stubs/emi-home", "withAtomEvaluation=false");
		EMIRuntime second = plugin.getLoader().getRuntime(other.toURI(), Collections.emptyMap());
		assertNotSame(runtime, second);
		assertView(plugin, second);
		second.close();
	}

	@Test
	public void remoteSettingsFileAndUnknownMode() throws Exception {
		int interpreterPort = freePort();
		int serverPort = freePort();
		interpreter = startInterpreter(interpreterPort);
		server = startServer(new StringBuffer(), "-p", "" + interpreterPort, "-P", "" + serverPort, "-T", "-u", MODEL);
		EMIPlugin plugin = new EMIPlugin();
		// A null options map is accepted where the standalone test passes an empty one.
		EMIRuntime runtime = plugin.getLoader().getRuntime(settings("mode=remote", "address=localhost", "port=" + serverPort).toURI(), null);
		assertView(plugin, runtime);
		IllegalStateException unknown = assertThrows(IllegalStateException.class, () -> plugin.getLoader().getRuntime(settings("mode=elsewhere").toURI(), null));
		assertTrue(unknown.getMessage(), unknown.getMessage().contains("Unknown mode"));
	}
}
