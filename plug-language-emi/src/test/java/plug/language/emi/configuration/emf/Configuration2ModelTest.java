/*
 * Drives the example model to one fixed configuration, where pinger has sent two Pings and ponger
 * has received the first, and checks the configuration.uml that is written. One test does this
 * through Configuration2Model on an EMIRuntime. The other has RemoteConfiguration2Model receive
 * the raw configuration over a socket. Each test starts its own interpreter and client, and the
 * output file is deleted before and after.
 */
package plug.language.emi.configuration.emf;

import static emi.analysis.EMIProcesses.MODEL;
import static emi.analysis.EMIProcesses.freePort;
import static emi.analysis.EMIProcesses.startInterpreter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.model.EMIConfiguration;
import emi.analysis.server.translator.Translator.MetaECTreeItem;
import emi.analysis.server.translator.TranslatorFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.language.emi.runtime.EMIRuntime;

/**
 * Configurations as UML models of instance specifications (configuration.uml).
 */
public class Configuration2ModelTest {

	private static final File OUTPUT = new File("configuration.uml");

	private Process interpreter;
	private EMISynchronousClient client;

	@Before
	public void start() throws Exception {
		int port = freePort();
		interpreter = startInterpreter(port);
		client = new EMISynchronousClient("127.0.0.1", port);
		OUTPUT.delete();
	}

	@After
	public void stop() throws Exception {
		client.close();
		interpreter.destroy();
		OUTPUT.delete();
	}

	/** pinger sent Ping(0), then Ping(1); ponger received the first one. */
	private static void assertModel() throws Exception {
		String uml = new String(Files.readAllBytes(OUTPUT.toPath()));
		// Matches a literal value element, integer or string, with any id, up to the opening quote
		// of its value text.
		String value = "\\s*<value xmi:type=\"uml:Literal(?:Integer|String)\" xmi:id=\"[^\"]*\" value=\"";
		assertTrue(uml, uml.matches("(?s).*name=\"pinger\">.*ActiveObject_currentState\">" + value + "Sent\".*"));
		assertTrue(uml, uml.matches("(?s).*name=\"ponger\">.*ActiveObject_currentState\">" + value + "Got\".*"));
		// ponger's event pool refers to the instance ponger_0, the Ping still queued.
		assertTrue(uml, uml.matches("(?s).*ActiveObject_eventPool\">\\s*<value xmi:type=\"uml:InstanceValue\"[^>]* instance=\"ponger_0\"/>.*"));
		// That queued instance, named ponger[0], is a Ping whose value slot is 1, the second Ping
		// sent.
		assertTrue(uml, uml.matches("(?s).*name=\"ponger\\[0\\]\">\\s*<classifier [^>]*PingPong.uml#Ping\"/>\\s*<slot[^>]*>"
				+ "\\s*<definingFeature [^>]*#Ping_value\"/>" + value + "1\".*"));
		assertTrue(uml, uml.matches("(?s).*#Pinger_count\"/>" + value + "2\".*"));
		assertTrue(uml, uml.matches("(?s).*#Ponger_received\"/>" + value + "1\".*"));
	}

	private static EMIConfiguration sentTwiceReceivedOnce(EMISynchronousClient client) throws Exception {
		EMIConfiguration configuration = client.reset();
		// Each index picks by position in the fireable list at that step. The sequence 0,0,0,1
		// matches the one in everyConfigurationOfARuntime, so both tests reach the configuration
		// assertModel checks.
		for (int index : new int[] { 0, 0, 0, 1 }) {
			configuration = client.fireTransition(client.getFireableTransitions(configuration).get(index), configuration);
		}
		return configuration;
	}

	@Test
	public void everyConfigurationOfARuntime() throws Exception {
		EMIRuntime runtime = new EMIRuntime(client);
		Configuration2Model model = new Configuration2Model(TranslatorFactory.buildTranslator(MODEL, "host", "objdump", false));
		// init comes before initialConfigurations. The file is checked only after the fourth
		// firing, so it must show the last configuration reached.
		model.init(runtime);
		PlugRuntimeConfiguration configuration = runtime.initialConfigurations().iterator().next();
		for (int index : new int[] { 0, 0, 0, 1 }) {
			configuration = runtime.fireOneTransition(configuration, runtime.fireableTransitionsFrom(configuration).get(index))
					.getTargets().iterator().next();
		}
		assertModel();
		// a leaf of 8 bytes has no int value: an error text stands in its place
		assertEquals("error: cannot translate value ***error*** of type int64_t for ConfigurationVisitor",
				model.translateValue(configuration.getEMIConfiguration(), new MetaECTreeItem("int64_t", "q", 1, 0, 8, null)));
	}

	/**
	 * The timeout bounds accept and join if the receiver never connects or never ends.
	 */
	@Test(timeout = 60000)
	public void configurationsFromAPeer() throws Exception {
		EMIConfiguration configuration = sentTwiceReceivedOnce(client);
		// RemoteConfiguration2Model connects to port 12347, so the test listens there before
		// starting the receiver.
		try (ServerSocket peer = new ServerSocket(12347)) {
			Thread receiver = new Thread(() -> RemoteConfiguration2Model.main(new String[] { MODEL }));
			receiver.start();
			try (Socket socket = peer.accept()) {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				// The message is one byte 1, the size as a 4-byte big-endian int, then the
				// configuration bytes. The receiver answers a single byte 0.
				out.write(1);
				out.writeInt(configuration.getSize());
				out.write(configuration.getData().array());
				out.flush();
				assertEquals(0, socket.getInputStream().read());
			}
			receiver.join();
		}
		assertModel();
	}
}
