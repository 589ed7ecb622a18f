package emi.analysis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the programs of the tests as their users do: the interpreter stand-in on the example
 * model and the Java mains, each on free ports of this machine.
 */
public final class EMIProcesses {

	public static final String EMI_HOME = "stubs/emi-home";
	public static final String MODEL = "stubs/models/PingPong.emi";

	private EMIProcesses() {
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static Process startInterpreter(int port, String... more) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(EMI_HOME + "/emi-uml-c/interpreter", Integer.toString(port), MODEL));
		command.addAll(Arrays.asList(more));
		return start(command, "interpreter: PingPong", new StringBuffer());
	}

	/** Starts emi.analysis.server.Main, its output going to log, and waits until it listens. */
	public static Process startServer(StringBuffer log, String... args) throws Exception {
		return start(java("emi.analysis.server.Main", args), "EMI Server @any", log);
	}

	/** Whether the log holds the text within 10 seconds. */
	public static boolean logged(StringBuffer log, String text) throws InterruptedException {
		for (int i = 0; i < 100 && log.indexOf(text) < 0; i++) {
			Thread.sleep(100);
		}
		return log.indexOf(text) >= 0;
	}

	/** Runs a Java main to its end and returns what it printed. */
	public static String run(String mainClass, String... args) throws Exception {
		Process process = new ProcessBuilder(java(mainClass, args)).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor(60, TimeUnit.SECONDS);
		return output;
	}

	public static List<String> java(String mainClass, String... args) {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		return command;
	}

	private static Process start(List<String> command, String ready, StringBuffer log) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		CountDownLatch started = new CountDownLatch(1);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) {
					log.append(line).append('\n');
					if (line.contains(ready)) {
						started.countDown();
					}
				}
			} catch (IOException e) {
				log.append(e.getMessage());
			}
		});
		reader.setDaemon(true);
		reader.start();
		if (!started.await(30, TimeUnit.SECONDS)) {
			process.destroy();
			throw new IOException(command.get(0) + " did not start: " + log);
		}
		return process;
	}
}
