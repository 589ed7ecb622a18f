/*
 * Evaluates atomic propositions for the model checker by wrapping each proposition string in an
 * EMIAtom and asking the EMI client to evaluate the whole atom array in one call.
 * registerAtomicPropositions must run before valuations are requested, because it replaces the
 * array that every later evaluation sends.
 */
package plug.language.emi.analysis;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIAtom;
import emi.analysis.model.EMIFireableTransitionComposite;

import plug.core.IAtomicPropositionsEvaluator;
import plug.language.emi.model.PlugRuntimeConfiguration;

public class EMIAtomicPropositionEvaluator implements IAtomicPropositionsEvaluator<PlugRuntimeConfiguration, EMIFireableTransitionComposite> {

    private EMISynchronousClient client;
    private EMIAtom[] atoms;

    public EMIAtomicPropositionEvaluator(EMISynchronousClient client) {
        this.client = client;
        // Starts empty so that a valuation requested before any registration sends zero atoms.
        this.atoms = new EMIAtom[0];
    }

    public int[] registerAtomicPropositions(String[] strings) {
        int nbAtoms = strings.length;
        int[] ids = new int[nbAtoms];
        this.atoms = new EMIAtom[nbAtoms];
        for(int i = 0; i < strings.length; i++) {
            try {
                this.atoms[i] = new EMIAtom(strings[i]);
            } catch (EMIException e) {
                throw new IllegalArgumentException("EMI atomic proposition exception: " + e.getMessage(), e);
            }
            // Ids are plain array positions, so registering three strings returns {0, 1, 2} and id
            // i refers to atoms[i].
            ids[i] = i;
        }
        return ids;
    }

    @Override
    public boolean[] getAtomicPropositionValuations(PlugRuntimeConfiguration source) {
        if (this.atoms == null) return new boolean[0];
        boolean[] results = null;
        try {
            // The source configuration is never passed to the client; only the registered atoms
            // are sent.
            results = this.client.evaluateAtoms(this.atoms);
        } catch (EMIException e) {
            throw new IllegalStateException("EMI atomic proposition exception: " + e.getMessage(), e);
        }
        return results;
    }
}
