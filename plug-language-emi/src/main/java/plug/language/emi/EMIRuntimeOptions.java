/*
 * Holds the command-line options of the EMI runner as args4j-annotated public fields, with
 * defaults set at construction. Passed to the parser as its option sorter, it orders the options
 * in the help text. The constants also serve the loader as fallbacks when a model's properties
 * omit the address or port.
 */
package plug.language.emi;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.OptionHandler;

public class EMIRuntimeOptions implements Comparator<OptionHandler> {

	public static final String DEFAULT_IP_ADDRESS = "127.0.0.1";
	/**
	 * The interpreter port is the default in standalone mode and the analysis port in remote mode,
	 * both here and in the loader.
	 */
	public static final int DEFAULT_INTERPRETER_PORT = 12345;
	public static final int DEFAULT_EMI_ANALYSIS_PORT = 12346;

	@Option(name = "-h", aliases = { "--help" }, help = true, usage = "Print help")
	public boolean help;
	@Option(name = "-v", aliases = { "--version" }, help = true, usage = "Print version")
	public boolean version;

	@Option(name = "-a", aliases = { "--address" }, metaVar = "IP", usage = "Address used for connection "
			+ "(address of emi-analysis in remote mode or of the interpreter in standalone mode)")
	public String address = DEFAULT_IP_ADDRESS;

	/**
	 * Left at 0 when not given; the runner then replaces 0 with the port that matches the chosen
	 * mode.
	 */
	@Option(name = "-p", aliases = { "--port" }, metaVar = "PORT", usage = "Port " + "(port of emi-analysis in remote mode or of the interpreter in standalone mode)")
	public int port;

	@Option(name = "-u", aliases = { "--emi-uml-model" }, metaVar = "MODEL_DIR_PATH", usage = "Path to the interpreted EMI UML model "
		 	+ "(necessary for atom evaluations or for translation)")
	public String emiModel;
	
	/**
	 * Read from the environment when the object is created; null if EMI_HOME is unset, which the
	 * runner rejects in standalone mode.
	 */
	@Option(name = "-e", aliases = { "--emi-home" }, metaVar = "DIR_PATH", usage = "EMI home directory (useful for atom evaluations) (default: use $EMI_HOME)")
	public String emiHome = System.getenv("EMI_HOME");

	@Option(name = "-t", aliases = { "--interpreter-target" }, metaVar = "TARGET", usage = "Interpreter target (useful for atom evaluations)")
	public String target = "host";

	/**
	 * No default, so null reaches the standalone client unless -c is given.
	 */
	@Option(name = "-c", aliases = { "--atoms-compiler" }, metaVar = "COMPILER", usage = "Atoms C compiler (useful for atom evaluations) (default: gcc on host)")
	public String compiler;
	
	@Option(name = "-m", aliases = { "--make-tool" }, metaVar = "MAKE_TOOL", usage = "The software make to use (useful for atom evaluations)")
	public String makeTool = "make";
	
	@Option(name = "-d", aliases = { "--dwarf-tool" }, metaVar = "DWARF_TOOL", usage = "Tool to read dwarf information (\"pahole\", \"objdump\", \"dwarfdump\") (useful for translation)")
	public String dwarfTool = "pahole";
	
	/**
	 * Switches the runner to the standalone client, the interpreter default port, and the required
	 * EMI home and model checks.
	 */
	@Option(name = "-s", aliases = { "--standalone-mode" }, usage = "Mode used to connect to the model interpreter "
			+ "(Use -s for \"standalone\" mode)")
	public boolean standaloneMode;
	
	/**
	 * Only takes effect when -E or -D starts an exploration, since it is passed only to that call.
	 */
	@Option(name = "-x", aliases = { "--export" }, usage = "Export state-space graph into a text file (used with -E)")
	public boolean exportGraph;

	/* Options of EMIRuntime */
	@Option(name = "-D", aliases = { "--deadlock" }, usage = "Launch deadlocks detection")
	public boolean deadlock;

	@Option(name = "-E", aliases = { "--exploration" }, usage = "Launch state-space exploration")
	public boolean exploration;

	@Option(name = "-P", aliases = { "--property" }, metaVar = "PROPERTY", usage = "Launch verification of a property given as a string")
	public String propertyToVerify;

	@Option(name = "-V", aliases = { "--verification-file" }, metaVar = "VERIFICATION_FILE", usage = "Launch verification of properties given into a file")
	public String fileToVerify;

	// Display order of the options in the help message
	private final List<String> order = Arrays.asList("-h", "-v", "-a", "-p", "-u", "-e", "-t", "-c", "-m",
			"-d", "-s", "-x", "-D", "-E", "-P", "-V");

	@Override
	public int compare(OptionHandler o1, OptionHandler o2) {
		// The first space-separated token of each option's rendered name and meta variable, such
		// as -a, is looked up in the order list.
		return Integer.compare(order.indexOf(o1.getNameAndMeta(null).split(" ")[0]),
				order.indexOf(o2.getNameAndMeta(null).split(" ")[0]));
	}
	
}
