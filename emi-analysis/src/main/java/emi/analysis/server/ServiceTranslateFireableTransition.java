package emi.analysis.server;

import emi.analysis.com.IConnection;
import emi.analysis.model.EMIFireableTransition;
import emi.analysis.model.EMIFireableTransitionComposite;
import emi.analysis.protocol.EMIProtocol;
import emi.analysis.protocol.EMIProtocolFireableTransition;
import emi.analysis.protocol.EMIProtocolTranslation;
import emi.analysis.server.log.Log;
import emi.analysis.server.translator.Translator;
import emi.analysis.server.translator.TranslatorException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The Fireable transition Translation Service of the EMI Server.
 * This class can be evaluated (according to its translator service i.e., requires EMI meta-model).
 */
public class ServiceTranslateFireableTransition extends EMIServer.AService {

    /** the translator that translates transitions (and configurations).*/
    private Translator translator;

    /**
     * Creates this service instance and log a message according to the translator. If the translator is null
     * this service can't execute the requests. The translation (of a transition) allows applying EMI model
     * on each transition. Applying transitions toward a precise analysis model allows tools to run analysis
     * on the target system environment.
     * @param translator the translator that translates transitions
     * @param log defines if logging is enabled
     */
    public ServiceTranslateFireableTransition(Translator translator, boolean log) {
        super(log);
        this.translator = translator;
        if (this.translator != null) {
            Log.i("Service: translation of fireable transitions");
        }
    }

    /**
     * Translate a transition to a tool analysis format.
     * @param header the header defining the data type incoming from the interpreter
     * @param connection the connection to the client and the interpreter
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void execute(EMIProtocol.Header header, IConnection connection) throws IOException {
        // Get the EMI fireable transition (as a composite)
        // the client sends one composite: its transitions count, then its transitions
        ArrayList<EMIFireableTransition> transitions = new ArrayList<>();
        EMIProtocolFireableTransition.deserialize(transitions, connection.read(header.size));
        ArrayList<EMIFireableTransitionComposite> compositeFireableTransitions = new ArrayList<>();
        if (!transitions.isEmpty()) {
            compositeFireableTransitions.add(new EMIFireableTransitionComposite(transitions));
        }
        try {
            // Translator check
            if (translator == null) {
                throw new TranslatorException("not available");
            }
            // Fireable transition check
            if (compositeFireableTransitions.isEmpty()) {
                throw new TranslatorException("no fireable transition received");
            }
            EMIFireableTransitionComposite fireableTransition = compositeFireableTransitions.get(0);
            // Log
            if (super.log || translator.hasLog()) {
                Log.d("Service: translate fireable transition (" + fireableTransition.toString() + ")");
            }
            // Translate the fireable transition
            String translation =  translator.translate(fireableTransition);
            // Send the result to the client
            EMIProtocol.writeHeader(connection, new EMIProtocol.Header(EMIProtocol.RSP_TRANSLATE_FIREABLE_TRANSITION,
                    translation.length()));
            connection.write(EMIProtocolTranslation.serialize(translation));
        } catch (TranslatorException exception) {
            // Send an error to the analysis client
            Log.e("Translation service: " + exception.getMessage());
            EMIProtocol.writeHeader(connection, new EMIProtocol.Header(EMIProtocol.RSP_ERROR));
        }
    }
}
