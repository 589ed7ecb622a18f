/*
 * Tests the translation of configurations and transitions into JSON in two ways. The first goes
 * end to end through a server started with each dwarf tool option: it fires the first transition,
 * translates the resulting configuration and checks fragments of the JSON, then compares the
 * translation of the second fireable transition with an exact string. The second runs the tree
 * generators directly on the output of real compiler and dwarf tools for a synthetic C struct. For
 * each generator it checks the names, types, child counts and offsets of the generated members.
 */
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
import emi.analysis.server.translator.MetaECTreeGeneratorDwarfdump;
import emi.analysis.server.translator.MetaECTreeGeneratorObjdump;
import emi.analysis.server.translator.MetaECTreeGeneratorPahole;
import emi.analysis.server.translator.Translator.IMetaECTreeGenerator;
import emi.analysis.server.translator.Translator.MetaECTreeItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The translation service of the EMI server (-T), with each of the dwarf tools' outputs.
 */
public class TranslationTest {

	/**
	 * The exact JSON expected for the second fireable transition in the configuration reached
	 * after the first firing.
	 */
	private static final String RECEIVE = "[{\"activeObject\":\"ponger\",\"transitionIdKind\":\"EXPLICIT_TRANSITION_ID\","
			+ "\"transitions\":[\"receive\"],\"vertices\":[\"Waiting\",\"Got\"],\"source\":\"Waiting\",\"target\":\"Got\"}]";

	/**
	 * The processes are started here and not in a fixture, so each tool gets its own server with
	 * -d set; the finally block destroys both processes even when an assertion fails.
	 */
	private void translate(String dwarfTool) throws Exception {
		int interpreterPort = freePort();
		int serverPort = freePort();
		StringBuffer log = new StringBuffer();
		Process interpreter = startInterpreter(interpreterPort);
		Process server = startServer(log, "-p", "" + interpreterPort, "-P", "" + serverPort, "-T", "-u", MODEL, "-d", dwarfTool, "-ls");
		try {
			EMISynchronousClient client = new EMISynchronousClient("127.0.0.1", serverPort);
			EMIConfiguration initial = client.reset();
			// A stateless fire from initial also makes its result the current configuration, so
			// the later getFireableTransitions call without an argument works from the sent
			// configuration.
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

	/**
	 * C source whose one %d placeholder sets the length n of inners. Given the offsets asserted
	 * below, plain sits at 0, big covers bytes 4 to 84 with big[19] at 80, the first union starts
	 * at 84 and is 4n bytes wide because inners is its largest member, and the second union
	 * therefore starts at 84 + 4n.
	 */
	private static final String STORE = "#include <stdint.h>\n"
			+ "typedef struct Inner { int32_t a; } Inner;\n"
			+ "typedef struct Store {\n"
			+ "\tint plain;\n"
			+ "\tint32_t big[20];\n"
			+ "\tunion { int32_t i; Inner in; Inner inners[%d]; union { int32_t x; } nested; };\n"
			+ "\tunion { int32_t j; };\n"
			+ "\tint32_t k;\n"
			+ "\tint32_t hole[0];\n"
			+ "\tint64_t q;\n"
			+ "\tInner none[0];\n"
			+ "\tint32_t tail[0];\n"
			+ "} Store;\n"
			+ "Store store;\n";

	/**
	 * Runs a command inside the directory with its standard output written to the named file;
	 * waitFor makes sure each file is complete before the next step reads it.
	 */
	private static void tool(File directory, String output, String... command) throws Exception {
		new ProcessBuilder(command).directory(directory).redirectOutput(new File(directory, output)).start().waitFor();
	}

	/**
	 * Returns the first child with the given name; get throws NoSuchElementException when there is
	 * none, which fails the test.
	 */
	private static MetaECTreeItem child(MetaECTreeItem item, String name) {
		return item.getChildren().stream().filter(c -> name.equals(c.getName())).findFirst().get();
	}

	/**
	 * A Store with a base type, arrays of 20 and of n elements (one-byte bounds that dwarfdump writes in
	 * hexadecimal when equal, else in decimal), two anonymous unions of primitive, struct, array and union
	 * members, and zero-length arrays, one before a hole and one at the end.
	 */
	@Test
	public void unionsBaseTypesAndArraysOfEachDwarfTool() throws Exception {
		// Two lengths for inners are tried: 20, which equals the length of big, and 10, which
		// differs from it. These are the two cases the doc comment gives for how dwarfdump writes
		// bounds.
		for (int n : new int[] { 20, 10 }) {
			File directory = Files.createTempDirectory("store").toFile();
			Files.write(new File(directory, "store.c").toPath(), String.format(STORE, n).getBytes());
			tool(directory, "gcc.log", "gcc", "-g", "-c", "-o", "store.o", "store.c");
			// The output of each dwarf tool goes to its own file in the same directory that every
			// generator is then given.
			tool(directory, "interpreter.pahole", "pahole", "store.o");
			tool(directory, "interpreter.objdump", "objdump", "--dwarf=info", "store.o");
			tool(directory, "interpreter.dwarfdump", "dwarfdump", "store.o");
			for (IMetaECTreeGenerator generator : new IMetaECTreeGenerator[] { new MetaECTreeGeneratorPahole(directory.getPath()),
					new MetaECTreeGeneratorObjdump(directory.getPath()), new MetaECTreeGeneratorDwarfdump(directory.getPath()) }) {
				// Each generator gets a fresh root, because generateMetaECTree fills in the item
				// passed to it and the checks read that item's children.
				MetaECTreeItem store = new MetaECTreeItem("Store", "store", 1, 0, 0, null);
				generator.generateMetaECTree(store);
				String tool = generator.getClass().getSimpleName();
				assertEquals(tool, "int", child(store, "plain").getType());
				assertEquals(tool, 20, child(store, "big").getChildren().size());
				assertEquals(tool, 80, child(child(store, "big"), "big[19]").getOffset());
				// Both anonymous unions come out as children named union, in the order they are
				// declared.
				List<MetaECTreeItem> unions = store.getChildren().stream().filter(c -> "union".equals(c.getName())).collect(Collectors.toList());
				assertEquals(tool, 2, unions.size());
				assertTrue(tool, child(unions.get(0), "i").isLeaf());
				assertEquals(tool, 84, child(child(unions.get(0), "in"), "a").getOffset());
				assertEquals(tool, n, child(unions.get(0), "inners").getChildren().size());
				assertEquals(tool, 84 + 4 * n, child(unions.get(1), "j").getOffset());
				// Zero-length arrays are expected to be leaves with no element children.
				assertTrue(tool, child(store, "hole").isLeaf() && child(store, "none").isLeaf());
			}
		}
	}
}
