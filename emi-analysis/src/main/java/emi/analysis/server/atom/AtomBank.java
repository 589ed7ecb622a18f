package emi.analysis.server.atom;

import emi.analysis.com.IConnection;
import emi.analysis.model.EMIAtom;
import emi.analysis.protocol.EMIProtocol;
import emi.analysis.protocol.EMIProtocolAtoms;
import emi.analysis.server.log.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// this class is not thread safe
public final class AtomBank {
	/**
	 * This private class keeps the data related to each atom encountered
	 * during the evaluation process (its code and its loading "state").
	 *      
	 */
	private final static class EncounteredAtom implements EMIProtocolAtoms.AtomBankable {
		
		private final static String COMPILATION_CODE_SUFFIX = ".bin";
		
		// atom object
		private EMIAtom atom;
		
		// binary code (embedded interpreter only)
		private byte[] binaryCode;
		
		// loading "state"
		private int bank;
		
		// constructor
		private EncounteredAtom(final AtomBank atomBank, final EMIAtom atom) throws IOException {
			this.atom = atom;
			bank = -1;
			
			if (!"host".equals(atomBank.target)) {
				readBinaryCode(atomBank.serializedAtomsBuild + "/" + "atom_" + atom.getIdHexa() + COMPILATION_CODE_SUFFIX);
			}
		}
		
		// queries
		private boolean isLoaded() {
			return bank >= 0;
		}
		
		// mutators
		private void setUnload() {
			bank = -1;
		}
		
		// implemented methods
		@Override
		public int getBank() {
			return bank;
		}
		
		// private methods
		private void readBinaryCode(final String filename) throws IOException {
			final File file = new File (filename);
			final int fileLength = (int) file.length();
			
			binaryCode = new byte[fileLength];
			
			BufferedInputStream stream = null;
			
			try {
				stream = new BufferedInputStream(new FileInputStream(file));
				final int binaryCodeReadLength = stream.read(binaryCode);
				if (binaryCodeReadLength != fileLength) {
					throw new IOException("Atom manager: read binary code size " + binaryCodeReadLength + " (expected: " + fileLength + ")");
				}
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
		}
	}
	
	private static final String ATOMS_BUILD = "build/";					// build directory
	private static final String BANK_FILE = "interpreter.bank";			// bank filename in the build directory
	
	private boolean log;												// option -log
	private IConnection interpreterConnection;							// connection with interpreter
	
	private String target;												// target name
		
	private String serializedAtomsBuild;								// path to the build directory
	
	private int interpreterAtomsBankMax;								// bank maximal size (atoms count)
	private int interpreterAtomsSizeMax;								// bank maximal size (in bytes)
	
	private HashMap<String, EncounteredAtom> encounteredAtoms;			// each atom encountered during the evaluation (works as a cache)  
	private EncounteredAtom[] loadedAtoms;								// describe the atoms loaded in the interpreter and which ones have to be (at most atomsBankMax)
	private int currentIndex;											// index of the next available bank
	private ArrayList<EncounteredAtom> atomsToEvaluate;					// atoms to be evaluated : they, obviously, cannot be unloaded
		
	
	private void currentIndexInc() { currentIndex = (currentIndex == interpreterAtomsBankMax - 1) ? 0 : currentIndex + 1; }
	
	public int getInterpreterAtomsBankMax() { return interpreterAtomsBankMax; }
	
	public int getInterpreterAtomsSizeMax() { return interpreterAtomsSizeMax; }
	
	/**
	 * Default constructor, a call to {@link #init(String, String, String)} is required
	 * to set this object up.
	 * 
	 * @param interpreterConnection connection to the interpreter
	 * @param log if true, the loaded atoms are logged before each evaluation
	 */
	public AtomBank(final IConnection interpreterConnection, final boolean log) {
		
		this.log = log;
		
		this.interpreterConnection = interpreterConnection;
		
		encounteredAtoms = new HashMap<String, EncounteredAtom>();
		
		currentIndex = 0;
	}
	
	/**
	 * Reads the bank file of the given target and sets up the bank limits. In case of embedded
	 * interpreter, make it possible to load binary code.
	 * 
	 * @param emiModel model name
	 * @param target build target ("host" or embedded interpreter configuration)
	 * @param serializedAtomsDir directory of the serialized atoms
	 * @throws IOException
	 */
	public void init(final String emiModel, final String target, final String serializedAtomsDir) 
			throws IOException {
		
		this.target = target;
		serializedAtomsBuild = serializedAtomsDir + ATOMS_BUILD + target;
		
		// reads the bank file located into the build directory
		final File bankFile = new File(emiModel + "/" + ATOMS_BUILD + target + "/" + BANK_FILE);
		
		if (bankFile.exists() && bankFile.isFile()) {
			final DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(bankFile)));
			
			final byte[] buffer = new byte[(int) bankFile.length()];

			try {
				stream.readFully(buffer);
			} catch (IOException e) {
				throw new IOException("Atom manager: " + e.getMessage());
			} finally {
				stream.close();
			}
			
			final String bankString = new String(buffer);
			if (bankString.length() == 0) {
				throw new IOException("Atom manager: " + bankFile + " is an empty file"); 
			}
			
			// the bank file must end with two numbers separated by a space:
			// interpreterAtomsBankMax (atoms count) then interpreterAtomsSizeMax (bytes)
			final Matcher matcher = Pattern.compile("([\\p{Digit}]+) ([\\p{Digit}]+)$").matcher(bankString);
			
			if (matcher.find()) {
				interpreterAtomsBankMax = Integer.parseInt(matcher.group(1));
				interpreterAtomsSizeMax = Integer.parseInt(matcher.group(2));
				loadedAtoms = new EncounteredAtom[interpreterAtomsBankMax];	
			} else {
				throw new IOException("Atom manager: " + bankFile + " does not provide valid bank data");
			}
		} else {
			throw new IOException("Atom manager: " + bankFile + " is not a valid file");
		}
	}
	
	/**
	 * Starts a new evaluation round by resetting the list of atoms to evaluate.
	 */
	public void prepareEvaluation() {
		atomsToEvaluate = new ArrayList<EncounteredAtom>();
	}
	
	/**
	 * Loads the given atom, if not already loaded. Unload atoms (round-robin) if required.
	 * 
	 * @param atom
	 * @return false if the atom was never evaluated, and true if it already exists
	 * @throws IOException
	 */
	public boolean registerEvaluation(final EMIAtom atom) throws IOException {
		final EncounteredAtom eAtom = encounteredAtoms.get(atom.getIdHexa());
		
		if (eAtom != null) {
			atomsToEvaluate.add(eAtom);
			if (!eAtom.isLoaded()) {
				// reload
				load(eAtom, getFirstAvailableBank());
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Loads for the first time the given atom.
	 * 
	 * @param atom
	 * @throws IOException
	 */
	public void registerFirstEvaluation(final EMIAtom atom) throws IOException {
		final EncounteredAtom eAtom = new EncounteredAtom(this, atom);
		
		encounteredAtoms.put(atom.getIdHexa(), eAtom);
		
		atomsToEvaluate.add(eAtom);
		
		load(eAtom, getFirstAvailableBank());
	}
	
	/**
	 * Given atom is loaded in the given bank, possibly unloading previous atom loaded in this bank.
	 * 
	 * @param eAtom Atom to be loaded
	 * @param bank Bank into which the atom will be loaded
	 * @throws IOException
	 */
	private void load(final EncounteredAtom eAtom, final int bank) throws IOException {
		if (loadedAtoms[bank] != null)
			loadedAtoms[bank].setUnload();
		
		loadedAtoms[bank] = eAtom;
		
		eAtom.bank = bank;
		
		if ("host".equals(target)) {
			loadHost(eAtom, bank);
		} else {
			loadEmbedded(eAtom, bank);
		}
	}
	
	/**
	 * Loads the given atom into the interpreter in the specified bank, in case of host interpreter.
	 * 
	 * @param eAtom Atom to be loaded
	 * @param bank Bank into which the atom will be loaded 
	 * @throws IOException
	 */
	private void loadHost(final EncounteredAtom eAtom, final int bank) throws IOException {
		EMIProtocol.writeHeader(interpreterConnection,
				new EMIProtocol.Header(EMIProtocol.REQ_LOAD_ATOM,
									   20));
		interpreterConnection.write(EMIProtocolAtoms.serializeLoad(bank, eAtom.atom));
	}
	
	/**
	 * Loads the given atom into the interpreter in the specified bank, in case of embedded interpreter.
	 * 
	 * @param eAtom Atom to be loaded
	 * @param bank Bank into which the atom will be loaded 
	 * @throws IOException
	 */
	private void loadEmbedded(final EncounteredAtom eAtom, final int bank) throws IOException {
		EMIProtocol.writeHeader(interpreterConnection,
				new EMIProtocol.Header(EMIProtocol.REQ_LOAD_ATOM,
									   EMIProtocolAtoms.SIZEOF_ATOM_BANK + eAtom.binaryCode.length));
		interpreterConnection.write(EMIProtocolAtoms.serializeLoad(bank, eAtom.binaryCode));
	}
	
	/**
	 * Finds the first bank available (that is, not containing an atom which can not be unloaded), round-robin.
	 * 
	 * @return index of first bank available
	 */
	private int getFirstAvailableBank() {
		int index;
		
		if (loadedAtoms[currentIndex] == null) {
			index = currentIndex; 
		} else {
			// while currentIndex points to an unloadable atom, go further
			while (atomsToEvaluate.contains(loadedAtoms[currentIndex])) {
				// terminates since at most interpreterAtomsBankMax atoms are evaluated at once
				currentIndexInc();
				// loadedAtoms[currentIndex] cannot be null at this point
			}
			
			index = currentIndex;
		}
		
		// prepare next loading round
		currentIndexInc();
		
		return index;
	}
	
	/**
	 * Asks the interpreter to evaluate the atoms registered for the current evaluation.
	 * 
	 * @throws IOException
	 */
	public void evaluate() throws IOException {
		if (log)
			logLoadedAtoms();
		
		EMIProtocol.writeHeader(interpreterConnection, new EMIProtocol.Header(EMIProtocol.REQ_EVALUATE_ATOMS,
												              atomsToEvaluate.size() * EMIProtocolAtoms.SIZEOF_ATOM_BANK));
		interpreterConnection.write(EMIProtocolAtoms.serializeAtomsToEvaluate(atomsToEvaluate));
	}

	private void logLoadedAtoms() {
		for (int i = 0 ; i < interpreterAtomsBankMax ; i++) {
			if (loadedAtoms[i] == null) {
				Log.d("Loaded atom [" + i + "]: null");
			} else {
				Log.d("Loaded atom [" + i + "]: " + (atomsToEvaluate.contains(loadedAtoms[i]) ? "*" : " ")
						+ loadedAtoms[i].atom.toString());
			}
		}
	}
}
