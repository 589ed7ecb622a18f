package emi.analysis.server.atom;

import emi.analysis.com.IConnection;
import emi.analysis.model.EMIAtom;
import emi.analysis.model.EMIModel;
import emi.serializer.actionlanguage.AtomSerializer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Higher level of the atom management. This class is responsible
 * for the serialisation/compilation process, the rest is delegated to
 * {@link AtomBank}.  
 *     
 */
public final class AtomManager {
	
	/**
	 * Default make tool.
	 */
	public static final String DEFAULT_MAKE_TOOL = "make";
	
	/**
	 * Default compiler.
	 */
	private static final String DEFAULT_COMPILER = "";
	
	/**
	 * Compilation log directory, relative to the model root directory.
	 */
	private static final String COMPILATION_LOG_DIR = "atoms/log/";
	
	/**
	 * Option -log
	 */
	private boolean log;
	
	/*
	 * Sub responsibles objects 
	 */
	private AtomBank atomBank;
	private AtomSerializer atomSerializer;
	
	/**
	 * Path to the directory in charge of keeping each serializable atoms.
	 */
	private String atomsSerializationDir;
	
	/**
	 * Path to the directory in charge of keeping the log for each atom compilation.
	 */
	private String atomsCompilationLogDir;
	
	/**
	 * Path to EMI_HOME.
	 */
	private String emiHome;
	
	/**
	 * Current target for compilation purpose.
	 */
	private String target;
	
	/**
	 * Current compiler. May be empty.
	 */
	private String compiler;
	private String makeTool = DEFAULT_MAKE_TOOL;
	

	/**
	 * @return true if log is enabled
	 */
	public boolean hasLog() { return log; }
	
	
	/**
	 * Constructor. Initialise the atom bank, the serializer, and the atom manager. 
	 * 
	 * @param interpreterConnection bidirectional channel with the interpreter
	 * @param emiHome EMI_HOME (useful in the atom compilation process)
	 * @param emiModel model name (model root directory)
	 * @param target current target (or null if default target)
	 * @param compiler current compiler (or null if default compiler)
	 * @param makeTool make tool (make, gmake, remake, etc.)
	 * @param log set to true for a more verbose output
	 * @throws IOException
	 */
	public AtomManager(final IConnection interpreterConnection, final String emiHome, final String emiModel, 
							final String target, final String compiler, final String makeTool, final boolean log) throws IOException {
		
		this.emiHome = emiHome;
		
		this.log = log;
		
		atomBank = new AtomBank(interpreterConnection, log);
		atomSerializer = new AtomSerializer();
		
		init(emiModel, target, compiler, makeTool);
	}
	
	/**
	 * Check if everything is in place (model directory, interpreter.bank, etc.).
	 * 
	 * @param emiModel model name (path of the model's root directory)
	 * @param target target name (if null the target will be "host")
	 * @param compiler compiler name (if null compiler will be an empty string)
	 * @param makeTool make tool (if null "make" will be used)
	 * @throws IOException
	 */
	private void init(final String emiModel, final String target, final String compiler, final String makeTool) throws IOException {
		this.target = target != null ? target : "host";
		this.compiler = compiler != null ? compiler : DEFAULT_COMPILER;
		this.makeTool = makeTool != null ? makeTool : DEFAULT_MAKE_TOOL;

		atomsSerializationDir = emiModel + "/" + "atoms/";
		checkAtomsSerializationDir(emiModel);
		
		atomsCompilationLogDir = emiModel + "/" + COMPILATION_LOG_DIR;
		checkAtomsCompilationLogDir(emiModel);
		
		atomBank.init(emiModel, this.target, atomsSerializationDir);
		
		try {
			atomSerializer.init(emiModel, EMIModel.deduceModelName(emiModel), this.target);
		} catch (IOException e) {
			throw new IOException("Atom Manager: " + e.getMessage());
		}
	}
	
	/**
	 * Checks whether a "serialized" directory exists, contains the "gen" directory. Creates the latter if missing.
	 * 
	 * @param emiModel model name
	 * @throws IOException
	 */
	private void checkAtomsSerializationDir(final String emiModel) throws IOException {
		final File atomsSerializationDirFile = new File(atomsSerializationDir);
		
		if (atomsSerializationDirFile.exists() && atomsSerializationDirFile.isDirectory()) {
			final File serializedAtomsGenFile = new File(atomsSerializationDir + "gen/");
			// gen directory correctly set up or gen dir correctly created
			if (!(serializedAtomsGenFile.exists() && serializedAtomsGenFile.isDirectory()) &&
				!serializedAtomsGenFile.mkdir()) {
				throw new IOException("Atom manager: " + emiModel + " is not a valid EMI model (" + serializedAtomsGenFile.getAbsolutePath() + " directory can not be created)"); 
			}
		} else {
			throw new IOException("Atom manager: " + emiModel + " is not a valid EMI model (" + atomsSerializationDir + " does not exist)"); 
		}
	}
	
	/**
	 * Checks whether an "atoms/log" directory exists. Creates it if missing.
	 * 
	 * @param emiModel model name
	 * @throws IOException
	 */
	private void checkAtomsCompilationLogDir(final String emiModel) throws IOException {
		final File atomsCompilationLogDirFile = new File(atomsCompilationLogDir);
		if (!(atomsCompilationLogDirFile.exists() && atomsCompilationLogDirFile.isDirectory()) &&
			!atomsCompilationLogDirFile.mkdir()) {
			throw new IOException("Atom manager: " + emiModel + " is not a valid EMI model (" + atomsCompilationLogDir + " directory can not be created)"); 
		}
	}
	
	/**
	 * Evaluates a list of atoms. Serialize, compile (if needed), and load into the interpreter.
	 * 
	 * @param atoms atoms to be evaluated
	 * @throws AtomManagementException
	 */
	public void evaluate(final ArrayList<EMIAtom> atoms) throws AtomManagementException {		
		if (atoms.size() > atomBank.getInterpreterAtomsBankMax()) {
			throw new AtomManagementException("too many atoms to evaluate (limit: " + atomBank.getInterpreterAtomsBankMax() + ")");
		} else {
			try {
				atomBank.prepareEvaluation();
				
				for (final EMIAtom atom : atoms) {
					if (!atomBank.registerEvaluation(atom)) {
						serialize(atom);
						compile(atom);
						atomBank.registerFirstEvaluation(atom);
					}
				}	
				
				atomBank.evaluate();
			} catch (IOException e) {
				throw new AtomManagementException("evaluation exception (" + e.getMessage() + ")");
			}
		}
	}
	
	/**
	 * Asks {@link AtomSerializer} to serialize the given atom.
	 * 
	 * @param atom atom to be serialized
	 */
	private void serialize(final EMIAtom atom) {
		atomSerializer.serialize(atom.getStringCode(), atom.getIdHexa());
	}
	
	/**
	 * Compiles the given atom by running the make tool, its output going to the atom's compilation log.
	 * 
	 * @param atom the atom to be compiled
	 * @throws AtomManagementException compilation failure
	 */
	private void compile(final EMIAtom atom) throws AtomManagementException {
		final String[] args = {makeTool, "--directory=" + atomsSerializationDir,
							   "all", "EMI_HOME=" + emiHome,
							   "ATOM=atom_" + atom.getIdHexa(),
							   "TARGET=" + target, "COMPILER=" + compiler};
		
		try {
			final ProcessBuilder processBuilder = new ProcessBuilder(args);
			
			final File log = new File(atomsCompilationLogDir + "atom_" + atom.getIdHexa());
			if (log.exists()) {
				try (RandomAccessFile logFile = new RandomAccessFile(log, "rw")) {
					logFile.setLength(0);
				}
			}
			
			processBuilder.redirectErrorStream(true)
			              .redirectOutput(ProcessBuilder.Redirect.appendTo(log));
			
			final Process process = processBuilder.start(); 
			final int returnCode = process.waitFor();
			
			if (returnCode != 0) {
				String message = "compilation error on atom " + atom.getIdHexa() +
						" (see: " + atomsCompilationLogDir + "atom_" + atom.getIdHexa() + ")";
				throw new AtomManagementException(message);
			}
		} catch (IOException | InterruptedException e) {
			throw new AtomManagementException(e.getMessage());
		}
	}

	/**
	 * @return size of the atom bank for the attached interpreter
	 */
	public int getAtomsBankMax() {
		return atomBank.getInterpreterAtomsBankMax();
	}	
	
	/**
	 * @return maximum size of a single atom for the attached interpreter
	 */
	public int getAtomsSizeMax() {
		return atomBank.getInterpreterAtomsSizeMax();
	}
}
