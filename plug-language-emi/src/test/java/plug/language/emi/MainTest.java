/*
 * Runs the Main program end to end and checks its printed output and exported files. Each test
 * starts an interpreter, and in remote mode also an analysis server in front of it. The standalone
 * and remote helpers put connection options ahead of the test's own arguments, and stop destroys
 * whichever processes were started. The expected counts (26 configurations, 39 transitions, 3
 * deadlocks) are those of the example model named by MODEL.
 */
package plug.language.emi;

import static emi.analysis.EMIProcesses.EMI_HOME;
import static emi.analysis.EMIProcesses.MODEL;
import static emi.analysis.EMIProcesses.freePort;
import static emi.analysis.EMIProcesses.run;
import static emi.analysis.EMIProcesses.startInterpreter;
import static emi.analysis.EMIProcesses.startServer;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The plug runtime EMI as its users run it, standalone and remote.
 */
public class MainTest {

	/**
	 * Atoms are expressions over the store written between bars; the tests expect HOLDS to be
	 * verified and VIOLATED to be violated.
	 */
	public static final String HOLDS = "[] |store->pinger.od.count <= 2|";
	public static final String EVENTUALLY_DONE = "<> |store->pinger.cs == PINGER_DONE|";
	public static final String VIOLATED = "[] (|store->ponger.cs == PONGER_GOT| -> |store->ponger.od.total == 0|)";

	private Process interpreter;
	private Process server;

	@After
	public void stop() {
		// server stays null in standalone tests, hence the check.
		if (server != null) {
			server.destroy();
		}
		if (interpreter != null) {
			interpreter.destroy();
		}
	}

	private String standalone(String... args) throws Exception {
		int port = freePort();
		interpreter = startInterpreter(port);
		// The seven fixed options (standalone flag, interpreter port, model, EMI home) take
		// indexes 0 to 6, and the test's arguments are copied in from index 7.
		String[] all = new String[args.length + 7];
		System.arraycopy(new String[] { "-s", "-p", "" + port, "-u", MODEL, "-e", EMI_HOME }, 0, all, 0, 7);
		System.arraycopy(args, 0, all, 7, args.length);
		return run("plug.language.emi.Main", all);
	}

	private String remote(String... args) throws Exception {
		int interpreterPort = freePort();
		int serverPort = freePort();
		interpreter = startInterpreter(interpreterPort);
		// The server is told the interpreter's port (-p) and its own (-P). Main gets only -p with
		// the server port, so in remote mode it talks to the server alone.
		server = startServer(new StringBuffer(), "-p", "" + interpreterPort, "-P", "" + serverPort, "-A", "-u", MODEL, "-e", EMI_HOME);
		String[] all = new String[args.length + 2];
		System.arraycopy(new String[] { "-p", "" + serverPort }, 0, all, 0, 2);
		System.arraycopy(args, 0, all, 2, args.length);
		return run("plug.language.emi.Main", all);
	}

	@Test
	public void explorationDeadlocksAndExportStandalone() throws Exception {
		String output = standalone("-E", "-D", "-x");
		assertTrue(output, output.contains("Exploration result : 26 configurations and 39 transitions"));
		assertTrue(output, output.contains("Detection result: 3 deadlocks detected."));
		List<String> tgf = Files.readAllLines(new File("state_space.tgf").toPath());
		// The TGF holds 26 node lines, the "#" separator at index 26, then 39 edge lines: 26 + 1 +
		// 39 = 66 lines.
		assertTrue(tgf.size() == 26 + 1 + 39 && "#".equals(tgf.get(26)));
		List<String> mtx = Files.readAllLines(new File("state_space.mtx").toPath());
		// In Matrix Market form the file has a header line, then the size line "26 26 39" (rows,
		// columns, entries), then one line per transition: 2 + 39 = 41 lines.
		assertTrue(mtx.get(1), "26 26 39".equals(mtx.get(1)) && mtx.size() == 2 + 39);
		String dot = new String(Files.readAllBytes(new File("state_space.gv").toPath()));
		assertTrue(dot.startsWith("digraph") && dot.contains("init -> 1;"));
		// The exports are written to the working directory under the name state_space.
		for (String extension : new String[] { "tgf", "mtx", "gv" }) {
			new File("state_space." + extension).delete();
		}
	}

	@Test
	public void propertiesStandalone() throws Exception {
		String output = standalone("-P", HOLDS);
		assertTrue(output, output.contains("Property is verified"));
	}

	@Test
	public void propertyViolatedRemote() throws Exception {
		String output = remote("-P", VIOLATED);
		assertTrue(output, output.contains("Property is violated"));
	}

	@Test
	public void fileOfProperties() throws Exception {
		File file = File.createTempFile("properties", ".ltl");
		file.deleteOnExit();
		// Three of the four lines are counted, so the empty line is not taken as a property. HOLDS
		// and EVENTUALLY_DONE pass and VIOLATED fails, giving 2/3.
		Files.write(file.toPath(), List.of(HOLDS, "", VIOLATED, EVENTUALLY_DONE));
		String output = standalone("-V", file.getPath());
		assertTrue(output, output.contains("Verification result : 2/3 properties verified"));
	}

	@Test
	public void commandLine() throws Exception {
		String help = run("plug.language.emi.Main", "-h");
		assertTrue(help, help.startsWith("Usage:") && help.contains("--verification-file"));
		assertTrue(run("plug.language.emi.Main", "-v").contains("Version 0.0.5"));
		// Without -u, standalone mode is refused before any connection is tried.
		assertTrue(run("plug.language.emi.Main", "-s", "-e", EMI_HOME).contains("The EMI model must be set in standalone mode"));
		assertTrue(run("plug.language.emi.Main", "-s", "-u", MODEL, "-e", "/nowhere").contains("EMI home directory path: /nowhere does not exist"));
		assertTrue(run("plug.language.emi.Main", "-V", "/nowhere.ltl").contains("The file \"/nowhere.ltl\" is invalid."));
		String bad = run("plug.language.emi.Main", "-z");
		// An unknown option prints the usage text along with the error.
		assertTrue(bad, bad.startsWith("Usage:") && bad.contains("\"-z\" is not a valid option"));
	}
}
