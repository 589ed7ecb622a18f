package emi.analysis.server;

import emi.analysis.com.IConnection;
import emi.analysis.model.EMIAtom;
import emi.analysis.protocol.EMIProtocol;
import emi.analysis.protocol.EMIProtocolAtoms;
import emi.analysis.server.atom.AtomManagementException;
import emi.analysis.server.atom.AtomManager;
import emi.analysis.server.log.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The Atom Service of the EMI Server.
 * This class can be evaluated (according to its atom manager i.e., requires EMI meta-model and EMI home).
 */
public class ServiceEvaluateAtoms extends EMIServer.AService {

    /** the atom manager that evaluates atoms.*/
    private AtomManager atomManager;

    /**
     * Creates this service instance and log a message according to the atom manager. If the atom manager is null
     * this service can't execute the requests. The evaluation of atoms allows the EMI Server applies EMI semantic
     * to atoms before the execution of atoms by its host (the interpreter).
     * @param atomManager  the atom manager that evaluates atoms.
     * @param log defines if logging is enabled
     */
    public ServiceEvaluateAtoms(AtomManager atomManager, boolean log) {
        super(log);
        this.atomManager = atomManager;
        if (this.atomManager != null) {
            Log.i("Service: evaluation of atoms");
        }
    }

    /**
     * Executes the service according to its type: an evaluation of atoms ((craft with the EMI semantic).
     * @param header the header defining the data type incoming from the interpreter
     * @param connection the connection to the client and the interpreter
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void execute(EMIProtocol.Header header, IConnection connection) throws IOException {
        ArrayList<EMIAtom> atoms = EMIProtocolAtoms.deserialize(connection.read(header.size));
        try {
            // Atom manager check
            if (atomManager == null) {
                throw new AtomManagementException("not available");
            }
            // Log
            if (super.log || atomManager.hasLog()) {
                Log.d("Service: evaluate " + atoms.size() + " atom" + (atoms.size() > 1 ? "s" : ""));
            }
            // Evaluate atoms
            atomManager.evaluate(atoms);
        } catch (AtomManagementException exception) {
            // Send an error to the analysis client
            Log.e("Atom evaluation service: " + exception.getMessage());
            EMIProtocol.writeHeader(connection, new EMIProtocol.Header(EMIProtocol.RSP_ERROR));
        }
    }
}
