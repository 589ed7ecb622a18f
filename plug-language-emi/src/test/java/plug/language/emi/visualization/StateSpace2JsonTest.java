/*
 * Explores the whole example state space breadth-first through a remote server, keeping every
 * configuration and transition, then exports it with StateSpace2Json. Each node_<id>.json file is
 * checked against the explored vertices' translations, and each line of transitions.graph against
 * the stored edges. Node files are matched to vertices by their exact JSON text, so the 26
 * translations must all differ.
 */
package plug.language.emi.visualization;

import static emi.analysis.EMIProcesses.MODEL;
import static emi.analysis.EMIProcesses.freePort;
import static emi.analysis.EMIProcesses.startInterpreter;
import static emi.analysis.EMIProcesses.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.model.EMIFireableTransitionComposite;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import plug.core.IFiredTransition;
import plug.explorer.BFSExplorer;
import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.language.emi.runtime.EMIRuntime;
import plug.statespace.SimpleStateSpaceManager;

/**
 * The export of an explored state space into JSON node files and its edges.
 */
public class StateSpace2JsonTest {

	@Test(timeout = 60000)
	public void eachNodeHoldsItsOwnConfiguration() throws Exception {
		int interpreterPort = freePort();
		int serverPort = freePort();
		Process interpreter = startInterpreter(interpreterPort);
		Process server = startServer(new StringBuffer(), "-p", "" + interpreterPort, "-P", "" + serverPort, "-T", "-u", MODEL, "-d", "objdump");
		try {
			EMISynchronousClient client = new EMISynchronousClient("127.0.0.1", serverPort);
			SimpleStateSpaceManager<PlugRuntimeConfiguration, EMIFireableTransitionComposite> stateSpace = new SimpleStateSpaceManager<>();
			// Full storage keeps every vertex and outgoing edge for getVertices and
			// getOutgoingEdges below.
			stateSpace.fullConfigurationStorage();
			stateSpace.fullTransitionStorage();
			new BFSExplorer<>(new EMIRuntime(client), stateSpace).execute();
			File directory = Files.createTempDirectory("state-space").toFile();
			// The temporary path is unique but no longer exists when toJson writes to it.
			directory.delete();

			StateSpace2Json.toJson(stateSpace.getGraphView(), client, directory.getPath());

			Map<String, PlugRuntimeConfiguration> byTranslation = new HashMap<>();
			for (PlugRuntimeConfiguration vertex : stateSpace.getVertices()) {
				byTranslation.put(client.getTranslation(vertex.getEMIConfiguration()), vertex);
			}
			// 26 distinct keys show no two vertices share a translation, so each node file
			// identifies exactly one vertex.
			assertEquals(26, byTranslation.size());
			Map<String, PlugRuntimeConfiguration> byId = new HashMap<>();
			for (int id = 1; id <= 26; id++) {
				String json = new String(Files.readAllBytes(new File(directory, "node_" + id + ".json").toPath()));
				assertNotNull(json, byTranslation.get(json));
				byId.put("" + id, byTranslation.get(json));
			}
			List<String> edges = Files.readAllLines(new File(directory, "transitions.graph").toPath());
			// The first line points to the initial node, with its id as the second field; the
			// other 39 lines are "source target" ids.
			assertEquals(1 + 39, edges.size());
			assertTrue(stateSpace.getInitialVertices().contains(byId.get(edges.get(0).split(" ")[1])));
			for (String edge : edges.subList(1, edges.size())) {
				PlugRuntimeConfiguration source = byId.get(edge.split(" ")[0]);
				PlugRuntimeConfiguration target = byId.get(edge.split(" ")[1]);
				boolean found = false;
				for (IFiredTransition<PlugRuntimeConfiguration, EMIFireableTransitionComposite> t : stateSpace.getOutgoingEdges(source)) {
					// An edge counts as found if any outgoing transition of its source reaches its
					// target; |= keeps checking the rest.
					found |= t.getTargets().contains(target);
				}
				assertTrue(edge, found);
			}
			client.close();
		} finally {
			server.destroy();
			interpreter.destroy();
		}
	}
}
