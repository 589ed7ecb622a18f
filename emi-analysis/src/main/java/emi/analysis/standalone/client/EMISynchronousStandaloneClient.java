/*
 * A synchronous client that can evaluate atoms and translate model elements locally, beside the
 * connection it inherits. The constructor used decides which services exist: one builds only an
 * AtomManager on the inherited connection, one only a Translator, one both, and the
 * address-and-port one neither. evaluateAtoms passes the atoms to the AtomManager, then reads the
 * results back with the inherited readEvaluationOfAtoms. Both getTranslation overloads delegate to
 * the Translator. Each method throws EMIException when its argument is null or its service was not
 * built, and rewraps lower-level failures as EMIException.
 */
package emi.analysis.standalone.client;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIAtom;
import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransitionComposite;
import emi.analysis.model.EMIModel;
import emi.analysis.server.atom.AtomManagementException;
import emi.analysis.server.atom.AtomManager;
import emi.analysis.server.translator.Translator;
import emi.analysis.server.translator.TranslatorException;
import emi.analysis.server.translator.TranslatorFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class EMISynchronousStandaloneClient extends EMISynchronousClient {

	/**
	 * Stays null unless a constructor taking a compiler and make tool built it; evaluateAtoms
	 * checks for that.
	 */
	private AtomManager atomManager;
	/**
	 * Stays null unless a constructor taking a dwarf tool built it; both getTranslation overloads
	 * check for that.
	 */
	private Translator translator;
	
	/**
	 * Builds neither service, so evaluateAtoms and getTranslation always throw "not available" on
	 * this instance.
	 */
	public EMISynchronousStandaloneClient(String address, int port) throws EMIException {
		super(address, port);
	}

	public EMISynchronousStandaloneClient(String address, int port, 
			String emiModel, String emiHome, String target, String compiler, String makeTool) throws EMIException {
		super(address, port);
		try {
			// A null emiHome falls back to the EMI_HOME environment variable before checkEMIHome
			// validates it.
			String emiHomeUsed = EMIModel.checkEMIHome(emiHome != null ? emiHome : System.getenv("EMI_HOME"));
			String emiModelUsed = EMIModel.checkEMIModel(emiModel);
			// Uses the connection set up by super(address, port) above, so that call must come
			// first.
			atomManager = new AtomManager(
					getConnection(),
					emiHomeUsed,
					emiModelUsed,
					target,
					compiler,
					makeTool,
					false);
		} catch (IOException e) {
			throw new EMIException(e.getMessage());
		}
	}
	
	public EMISynchronousStandaloneClient(String address, int port, 
			String emiModel, String target, String dwarfTool) throws EMIException {
		super(address, port);
		try {
			String emiModelUsed = EMIModel.checkEMIModel(emiModel);
			translator = TranslatorFactory.buildTranslator(
					emiModelUsed,
					target,
					dwarfTool,
					false);
		} catch (IOException e) {
			throw new EMIException(e.getMessage());
		}
	}
	
	public EMISynchronousStandaloneClient(String address, int port, 
			String emiModel, String emiHome, String target, String compiler, 
			String makeTool, String dwarfTool) throws EMIException {
		super(address, port);
		try {
			// Same EMI_HOME fallback as the compile-only constructor.
			String emiHomeUsed = EMIModel.checkEMIHome(emiHome != null ? emiHome : System.getenv("EMI_HOME"));
			String emiModelUsed = EMIModel.checkEMIModel(emiModel);
			atomManager = new AtomManager(
					getConnection(),
					emiHomeUsed,
					emiModelUsed,
					target, 
					compiler, 
					makeTool,
					false);
			// Built from the same checked model and target as the atom manager.
			translator = TranslatorFactory.buildTranslator(
					emiModelUsed,
					target,
					dwarfTool,
					false);
		} catch (IOException e) {
			throw new EMIException(e.getMessage());
		}
	}

	@Override
	public boolean[] evaluateAtoms(EMIAtom[] atoms) throws EMIException {
		if (atoms == null) {
			throw new EMIException("EMI synchronous standalone client evaluate atoms exception: atoms are null");
		}
		if (atomManager == null) {
			throw new EMIException("Atom evaluation: not available");
		}
		// AtomManager.evaluate takes an ArrayList, so the array is wrapped and copied into one.
		ArrayList<EMIAtom> atomsArray = new ArrayList<>(Arrays.asList(atoms));
		try {
			atomManager.evaluate(atomsArray);
		} catch (AtomManagementException e) {
			throw new EMIException("Atom evaluation: " + e.getMessage());
		}
		try {
			// Results are read only after evaluate has returned without error.
			return readEvaluationOfAtoms();
		} catch (IOException e) {
			throw new EMIException("Atom evaluation: " + e.getMessage());
		}
	}

	@Override
	public String getTranslation(EMIConfiguration configuration) throws EMIException {
		if (configuration == null) {
			throw new EMIException("EMI synchronous standalone client get translation: configuration is null");
		}
		if (translator == null) {
			throw new EMIException("Translation: not available");
		}
		try {
			return translator.translate(configuration);
		} catch (TranslatorException e) {
			throw new EMIException("Translation: " + e.getMessage());
		}
	}

	/**
	 * Same null and availability checks as the configuration overload.
	 */
	@Override
	public String getTranslation(EMIFireableTransitionComposite transition) throws EMIException {
		if (transition == null) {
			throw new EMIException("EMI synchronous standalone client get translation: fireable transition is null");
		}
		if (translator == null) {
			throw new EMIException("Translation: not available");
		}
		try {
			return translator.translate(transition);
		} catch (TranslatorException e) {
			throw new EMIException("Translation: " + e.getMessage());
		}
	}

}
