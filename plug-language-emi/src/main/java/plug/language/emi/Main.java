/*
 * Runs the EMI plugin from the command line. It parses and validates options into a shared static
 * options object, connects a synchronous client to a standalone interpreter or a remote analysis
 * server, and drives a verifier over the resulting runtime. Option handling must finish before the
 * client is built, because it fills in the default port and replaces the EMI home and model paths
 * with checked values. The requested tasks then run in a fixed order: exploration, single
 * property, property file. After that the runtime is closed.
 */
package plug.language.emi;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIModel;
import emi.analysis.standalone.client.EMISynchronousStandaloneClient;

import java.io.File;
import java.io.IOException;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.ParserProperties;

import plug.language.emi.analysis.EMIVerifier;
import plug.language.emi.runtime.EMIRuntime;

/**
 * Main of EMI language plugin
 *
 */
public final class Main {

	/**
	 * Created at the start of main and read by every option helper, so those helpers work only
	 * after it is set.
	 */
	private static EMIRuntimeOptions options;
	private static final int HELP_WIDTH = 150;
	
	/**
	 * Private constructor (Prevents instantiation)
	 */
	private Main(){
	}
	
	/**
	 * Manage options of the application
	 * 
	 * @param args arguments of the application
	 * @return true if command line is correct, false otherwise
	 * @throws CmdLineException if an error occurs when parsing command line
	 * @throws IOException if an option path cannot be checked
	 */
	private static final boolean manageOptions(String... args) throws CmdLineException, IOException {
		// The options object doubles as the sorter, so help lists options in its own declared
		// order.
		CmdLineParser parser = new CmdLineParser(options, ParserProperties.defaults().withOptionSorter(options));
		
		try {
			parser.parseArgument(args);
			// Print help
			if (options.help) {
				printHelp(parser);
			}

			// Print version
			if (options.version) {
				printVersion();
			}
			
			// Help or version ends the run without an error, after printing both if both were
			// requested.
			if (options.help || options.version) {
				return false;
			}

			// Default port
			if (options.port == 0)
			{
				// An unset port, or an explicit 0, becomes 12345 in standalone mode or 12346 in
				// remote mode.
				if (options.standaloneMode) options.port = EMIRuntimeOptions.DEFAULT_INTERPRETER_PORT;
				else
					options.port = EMIRuntimeOptions.DEFAULT_EMI_ANALYSIS_PORT;
			}
			
			// Checks
			checkEMIHomeOption(parser);
			// In standalone mode both the EMI home and the model are required; whenever given,
			// each is replaced by the value EMIModel's check returns.
			checkEMIModelOption(parser);
			
			checkFileOfProperties(parser);
			
			return true;
		} catch (CmdLineException e) {
			// handling of wrong arguments
			printHelp(parser);
			// Usage is printed before rethrowing, so the user sees it next to the error message
			// that main prints.
			throw e;
		}
	}
	
	private static final void checkEMIHomeOption(CmdLineParser parser) throws CmdLineException, IOException
	{
		if (options.standaloneMode && options.emiHome == null)
		{
			throw new CmdLineException(parser, "EMI home directory must be set in standalone mode (for atom evaluation)", new Error());
		}
		
		if (options.emiHome != null) options.emiHome = EMIModel.checkEMIHome(options.emiHome);
	}
	
	private static final void checkEMIModelOption(CmdLineParser parser) throws CmdLineException, IOException
	{
		if (options.standaloneMode && options.emiModel == null)
		{
			throw new CmdLineException(parser, "The EMI model must be set in standalone mode (for atom evaluation or for translation)", new Error());
		}
		
		if (options.emiModel != null)
		{
			options.emiModel = EMIModel.checkEMIModel(options.emiModel);
		}
	}
	
	private static final void checkFileOfProperties(CmdLineParser parser) throws CmdLineException, IOException
	{
		if (options.fileToVerify != null)
		{
			File file = new File(options.fileToVerify);
			// A directory or a missing path is rejected here, before any connection is made.
			if (!file.exists() || !file.isFile())
			{
				throw new CmdLineException(parser, "The file \""+ options.fileToVerify +"\" is invalid.", new Error());
			}
		}
	}
	
	/**
	 * Print help message of the application
	 * 
	 * @param parser command line parser
	 */
	private static final void printHelp(CmdLineParser parser) {
		System.out.println("Usage:");
		// The usage text is wrapped at 150 columns.
		parser.getProperties().withUsageWidth(HELP_WIDTH);
		parser.printUsage(System.out);
	}

	/**
	 * Print version message of the application
	 */
	private static final void printVersion() {
		System.out.println("Version 0.0.5 (under developement) !");
	}
	
	/**
	 * Main function of the application
	 * 
	 * @param args arguments of the application
	 */
	public static final void main(String[] args) throws Exception {
		options = new EMIRuntimeOptions();
		
		boolean exit = false;
		try {
			// Help, version and invalid options all end main before connecting; invalid options
			// first print their message.
			exit = !manageOptions(args);
		} catch (CmdLineException | IOException e) {
			System.err.println(e.getMessage());
			exit = true;
		} finally {
			if (exit) return;
		}

		System.out.println("---- Plug Runtime EMI ----");
		EMISynchronousClient client = null;
		try {
			if (options.standaloneMode) {
				// The runner always uses the full standalone constructor, passing the model, home
				// and toolchain settings regardless of which features are used.
				client = new EMISynchronousStandaloneClient(options.address, options.port,
						options.emiModel, options.emiHome, options.target, options.compiler, options.makeTool, options.dwarfTool);
			} else {
				client = new EMISynchronousClient(options.address, options.port);
			}
		} catch (EMIException e) {
			// A failed connection prints the stack trace and ends the run without any task.
			e.printStackTrace();
			return;
		}
		
		EMIRuntime runtime = new EMIRuntime(client);
		EMIVerifier verifier = new EMIVerifier(runtime);
		
		if (options.exploration || options.deadlock)
		{
			verifier.exploreStateSpace(options.deadlock, options.exportGraph);
		}
		// An empty property string counts as no property.
		if (options.propertyToVerify != null && !"".contentEquals(options.propertyToVerify))
		{
			verifier.verifyProperty(options.propertyToVerify, false);
		}
		if (options.fileToVerify != null)
		{
			verifier.verifyFile(options.fileToVerify, false);
		}

		runtime.close();
		System.out.println("Plug Runtime EMI exits");
	}

}
