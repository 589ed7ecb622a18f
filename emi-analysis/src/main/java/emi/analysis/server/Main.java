package emi.analysis.server;

import emi.analysis.annotation.SuppressFBWarnings;
import emi.analysis.model.EMIModel;
import emi.analysis.server.atom.AtomManager;
import emi.analysis.server.interpreter.ProxyInterpreter;
import emi.analysis.server.log.Log;
import emi.analysis.server.translator.Translator;
import emi.analysis.server.translator.TranslatorFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.ParserProperties;
import org.kohsuke.args4j.spi.OptionHandler;

/**
 * EMI Server Main to run the server.
 */
public final class Main {

    /**
     * Avoid instantiate this utility class.
     */
    private Main() { }

    /** The width of the help output.  */
    private static final int HELP_WIDTH = 150;

    /** EMI Server options. */
    @SuppressFBWarnings(value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE", justification = "does not need serialization")
    public static class EMIServerOptions implements Comparator<OptionHandler> {

        /**
         * The default server port.
         */
        private static final int DEFAULT_SERVER_PORT = 12346;

        /**
         * The default interpreter port.
         */
        private static final int DEFAULT_INTERPRETER_PORT = 12345;

        /**
         * The default interpreter address.
         */
        private static final String DEFAULT_INTERPRETER_IP = "127.0.0.1";

        // Following options are in the Command Line order

        /**
         * Print the help.
         */
        @Option(name = "-h", aliases = "--help", help = true, usage = "Print help")
        private boolean help;

        /**
         * Print the version.
         */
        @Option(name = "-v", aliases = "--version", help = true, usage = "Print version")
        private boolean version;

        /**
         * Log client requests.
         */
        @Option(name = "-ls", aliases = "--log-services",
                usage = "Log server services requests (useful for services debug)")
        private boolean logServices;

        /**
         * EMI Server port.
         */
        @Option(name = "-P", aliases = "--server-port", metaVar = "PORT", usage = "EMI server port")
        private int serverPort = DEFAULT_SERVER_PORT;

        /**
         * Interpreter address.
         */
        @Option(name = "-a", aliases = "--interpreter-address", metaVar = "IP", usage = "Interpreter IP address")
        private String interpreterAddress = DEFAULT_INTERPRETER_IP;

        /**
         * Interpreter port.
         */
        @Option(name = "-p", aliases = "--interpreter-port", metaVar = "PORT", usage = "Interpreter port")
        private int interpreterPort = DEFAULT_INTERPRETER_PORT;

        /**
         * Interpreted EMI model path.
         */
        @Option(name = "-u", aliases = "--emi-uml-model", metaVar = "MODEL_DIR_PATH",
          usage = "Path to the interpreted EMI UML model (necessary for atom evaluations or for translation)")
        private String emiModel;

        /**
         * Enable atom evaluation.
         */
        @Option(name = "-A", aliases = "--atom-evaluation", depends = { "-u" },
                usage = "Enable atom evaluations")
        private boolean atomEvaluation;

        /**
         * EMI Home path.
         */
        @Option(name = "-e", aliases = "--emi-home", metaVar = "DIR_PATH",
              usage = "EMI home directory (useful for atom evaluations) (default: use $EMI_HOME)")
        private String emiHome = System.getenv("EMI_HOME");

        /**
         * Where the interpreter run (target processor e.g., x86, arm, board model, etc.).
         */
        @Option(name = "-t", aliases = "--interpreter-target", metaVar = "TARGET", depends = { "-A" },
                usage = "Interpreter target (useful for atom evaluations)")
        private String target = "host";

        /**
         * The C compiler used by the EMI Makefile.
         */
        @Option(name = "-c", aliases = "--atoms-compiler", metaVar = "COMPILER", depends = { "-A" },
                usage = "Atoms C compiler (useful for atom evaluations) (default: gcc on host)")
        private String compiler;

        /**
         * The make tool used by the EMI tools: forwarded by the EMI server to the EMI Makefile.
         */
        @Option(name = "-m", aliases = "--make-tool", metaVar = "MAKE_TOOL", depends = { "-A" },
                usage = "The software make to use (useful for atom evaluations)")
        private String makeTool = "make";

        /**
         * Log the compilation and the execution of atoms.
         */
        @Option(name = "-la", aliases = "--log-atom-evaluation", depends = { "-A" },
                usage = "Log the atom evaluation activity (useful for atom evaluations debug)")
        private boolean logAtomEvaluation;

        /**
         * Enable translation.
         */
        @Option(name = "-T", aliases = "--translation",
                usage = "Enable translation of configurations and/or transitions into analysis tool format")
        private boolean translation;

        /**
         * Dwarf information tool.
         */
        @Option(name = "-d", aliases = "--dwarf-tool", metaVar = "DWARF_TOOL", depends = { "-T" },
                usage = "Tool to read dwarf information (\"pahole\", \"objdump\", \"dwarfdump\") (useful for translation)")
        private String dwarfTool = "pahole";

        /**
         * Log translations.
         */
        @Option(name = "-lt", aliases = "--log-translation", depends = { "-T" },
                usage = "Log the translation activity (useful for translation debug)")
        private boolean logTranslation;

        /**
         * Other (unused) arguments.
         */
        @Argument
        private List<String> argument;

        /**
         * To fit the order the options will be sorted here.
         */
        private final List<String> order = Arrays.asList("-h", "-v", "-ls", "-P", "-a", "-p", "-u", "-A", "-e", "-t",
                "-c", "-m", "-la", "-T", "-d", "-lt");

        @Override
        public int compare(OptionHandler o1, OptionHandler o2) {
            return Integer.compare(order.indexOf(o1.getNameAndMeta(null).split(" ")[0]),
                    order.indexOf(o2.getNameAndMeta(null).split(" ")[0]));
        }
    }

    /** the server options. */
    private static EMIServerOptions options;

    /**
     * Commands managers: checks the command line and prints the help or version messages if necessary.
     * @param args command line parameters
     * @return false if the help or version option was used else true
     * @throws CmdLineException if command line parameters are incorrect (in that case print help before)
     * @throws IOException  if an I/O error occurs
     */
    private static final boolean manageOptions(String ... args) throws CmdLineException, IOException {
        CmdLineParser parser = new CmdLineParser(options, ParserProperties.defaults().withOptionSorter(options));
        try {
            parser.parseArgument(args);
            if (options.help) {
                printHelp(parser);
            }
            if (options.version) {
                printVersion();
            }
            if (options.help || options.version) {
                return false;
            }
            checkEMIHomeOption(parser);
            checkEMIModelOption(parser);
            return true;
        } catch (CmdLineException cmdLineException) {
            printHelp(parser);
            throw cmdLineException;
        }
    }

    /**
     * Checks the EMI home option. By default use the environment variable $EMI_HOME.
     * If the option -e/--emi-home is used, it must provide a valid EMI Home path (EMI Makefile for instance).
     * @param parser the command line parser
     * @throws CmdLineException if the EMI Home path is incorrect
     * @throws IOException  if an I/O error occurs
     */
    private static final void checkEMIHomeOption(CmdLineParser parser) throws CmdLineException, IOException {
        if (options.atomEvaluation && options.emiHome == null) {
            throw new CmdLineException(parser, "EMI home directory must be set (for atom evaluation)", new Error());
        }
        if (options.emiHome != null) {
            options.emiHome = EMIModel.checkEMIHome(options.emiHome);
        }
    }

    /**
     * Checks the UML EMI model option. By default not use.
     * If the option is used, it must provide a valid EMI UML model directory.
     * @param parser the command line parser
     * @throws CmdLineException if the EMI UML model path is incorrect
     * @throws IOException  if an I/O error occurs
     */
    private static final void checkEMIModelOption(CmdLineParser parser) throws CmdLineException, IOException {
        if ((options.atomEvaluation || options.translation) && options.emiModel == null) {
            throw new CmdLineException(parser, "The EMI model must be set (for atom evaluation or for translation)",
                    new Error());
        }
        if (options.emiModel != null) {
            options.emiModel = EMIModel.checkEMIModel(options.emiModel);
        }
    }

    /**
     * Prints the help message of EMI Server.
     * @param parser the command line parser
     */
    private static final void printHelp(CmdLineParser parser) {
        System.out.println("Usage:");
        parser.getProperties().withUsageWidth(HELP_WIDTH);
        parser.printUsage(System.out);
    }

    /**
     * Prints the version message of EMI Server.
     */
    private static final void printVersion() {
        System.out.println("Version under development !");
    }

    /**
     * Runs the EMI Server, $EMI_HOME must be loaded into the environment variables.
     * @param args command line parameters
     */
    public static void main(String... args) {
        boolean exitServer = false;
        options = new EMIServerOptions();
        try {
            exitServer = !manageOptions(args);
            if (!exitServer) {
                logStart();
                configureInterpreter();
                configureAtomManager();
                configureTranslator();
                configureServer();
                while (!exitServer) {
                    exitServer = server.run();
                }
            }
        } catch (CmdLineException | IOException exception) {
            Log.e(exception.getMessage());
        } finally {
            if (server != null) {
                Log.i("EMI Server stop");
                server.close();
            }
            if (interpreter != null) {
                Log.i("Interpreter stop");
                interpreter.close();
            }
        }
    }

    /** the interpreter proxy (an EMI Runtime). */
    private static ProxyInterpreter interpreter;

    /** the atom manager. */
    private static AtomManager atomManager;

    /** the model translator. */
    private static Translator translator;

    /** the main EMI server. */
    private static EMIServer server;

    /**
     * Logs the options choices.
     */
    private static void logStart() {
        Log.i("EMI Server start");
        if (options.atomEvaluation || options.translation) {
            Log.i("EMI Model: " + options.emiModel);
        }
        if (options.atomEvaluation) {
            Log.i("EMI Home: " + options.emiHome);
            Log.i("Target: " + options.target);
        }
    }

    /**
     * Configures the interpreter (usually an EMI Runtime).
     * @throws IOException  if an I/O error occurs
     */
    private static void configureInterpreter() throws IOException {
        Log.i("Interpreter @" + options.interpreterAddress + ":" + options.interpreterPort);
        interpreter = new ProxyInterpreter(options.interpreterAddress, options.interpreterPort);
    }

    /**
     * Configures the atom manager (the EMI Server atom evaluation service).
     * @throws IOException  if an I/O error occurs
     */
    private static void configureAtomManager() throws IOException {
        if (options.atomEvaluation) {
            atomManager = new AtomManager(interpreter.getConnection(), options.emiHome, options.emiModel, options.target,
                    options.compiler, options.makeTool, options.logAtomEvaluation);
            Log.i("Interpreter atoms bank: " + atomManager.getAtomsBankMax() + " place"
                    + ((atomManager.getAtomsBankMax() > 1) ? "s" : "") + " (size: " + atomManager.getAtomsSizeMax()
                    + " bytes)");
        }
    }

    /**
     * Configures the model translator (the EMI Server model translation service).
     */
    private static void configureTranslator() throws IOException {
        if (options.translation) {
            Log.i("Translation based on: " + options.dwarfTool + " format");
            translator = TranslatorFactory.buildTranslator(options.emiModel, options.target, options.dwarfTool,
                    options.logTranslation);
        }
    }

    /**
     * Configures the EMI Server.
     */
    private static void configureServer() throws IOException {
        server = new EMIServer(options.serverPort, interpreter, atomManager, translator, options.logServices);
        server.open();
        Log.i("EMI Server @any:" + options.serverPort);
    }
}
