package emi.analysis.server;

import static emi.analysis.EMIProcesses.MODEL;
import static emi.analysis.EMIProcesses.freePort;
import static emi.analysis.EMIProcesses.logged;
import static emi.analysis.EMIProcesses.startInterpreter;
import static emi.analysis.EMIProcesses.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.model.EMIConfiguration;

import org.junit.Test;

/**
 * The translation service of the EMI server (-T), with each of the dwarf tools' outputs.
 */
public class TranslationTest {

	private static final String RECEIVE = "[{\"activeObject\":\"ponger\",\"transitionIdKind\":\"EXPLICIT_TRANSITION_ID\","
			+ "\"transitions\":[\"receive\"],\"vertices\":[\"Waiting\",\"Got\"],\"source\":\"Waiting\",\"target\":\"Got\"}]";

	private void translate(String dwarfTool) throws Exception {
		int interpreterPort = freePort();
		int serverPort = freePort();
		StringBuffer log = new StringBuffer();
		Process interpreter = startInterpreter(interpreterPort);
		Process server = startServer(log, "-p", "" + interpreterPort, "-P", "" + serverPort, "-T", "-u", MODEL, "-d", dwarfTool, "-ls");
		try {
			EMISynchronousClient client = new EMISynchronousClient("127.0.0.1", serverPort);
			EMIConfiguration initial = client.reset();
			EMIConfiguration sent = client.fireTransition(client.getFireableTransitions().get(0), initial);
			String json = client.getTranslation(sent);
			assertTrue(json, json.startsWith("{\"type\":\"Store\",\"name\":\"store\",\"children\":[{\"type\":\"Pinger_store\",\"name\":\"pinger\","
					+ "\"children\":[{\"type\":\"int32_t\",\"name\":\"cs\",\"value\":\"Sent\"}"));
			assertTrue(json, json.contains("{\"type\":\"int32_t\",\"name\":\"signalEventId\",\"value\":\"PingEvent\"},"
					+ "{\"type\":\"int32_t\",\"name\":\"portId\",\"value\":\"in\"}"));
			assertTrue(json, json.contains("{\"type\":\"int32_t\",\"name\":\"signalEventId\",\"value\":\"(empty)\"}"));
			assertTrue(json, json.contains("\"name\":\"eventOccurred[1]\""));
			assertTrue(json, json.contains("\"name\":\"ep_params\",\"children\":[{\"type\":\"EventParams\",\"name\":\"eventOccurred\","
					+ "\"children\":[{\"type\":\"EventParams\",\"name\":\"eventOccurred[0]\",\"children\":[{\"type\":\"union\",\"name\":\"union\","
					+ "\"children\":[{\"type\":\"Ping_params\",\"name\":\"Ping_params\",\"children\":[{\"type\":\"int32_t\",\"name\":\"value\""));
			assertTrue(json, json.contains("{\"type\":\"int32_t\",\"name\":\"count\",\"value\":\"1\"}"));
			assertTrue(json, json.contains("{\"type\":\"uint8_t\",\"name\":\"received\",\"value\":\"0\"}"));
			assertEquals(RECEIVE, client.getTranslation(client.getFireableTransitions().get(1)));
			assertTrue(logged(log, "Service: translate configuration"));
			client.close();
		} finally {
			server.destroy();
			interpreter.destroy();
		}
	}

	@Test
	public void pahole() throws Exception {
		translate("pahole");
	}

	@Test
	public void objdump() throws Exception {
		translate("objdump");
	}

	@Test
	public void dwarfdumpArraysComeOutWhole() throws Exception {
		translate("dwarfdump");
	}
}
