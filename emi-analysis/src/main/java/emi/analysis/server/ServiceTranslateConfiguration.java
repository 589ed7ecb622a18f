package emi.analysis.server;

import emi.analysis.com.IConnection;
import emi.analysis.model.EMIConfiguration;
import emi.analysis.protocol.EMIProtocol;
import emi.analysis.protocol.EMIProtocolConfiguration;
import emi.analysis.protocol.EMIProtocolTranslation;
import emi.analysis.server.log.Log;
import emi.analysis.server.translator.Translator;
import emi.analysis.server.translator.TranslatorException;

import java.io.IOException;

/**
 * The Configuration Translation Service of the EMI Server.
 * This class can be evaluated (according to its translator service i.e., requires EMI meta-model).
 */
public class ServiceTranslateConfiguration extends EMIServer.AService {

    /** the translator that translates configurations (and transitions).*/
    private Translator translator;

    /**
     * Creates this service instance and log a message according to the translator. If the translator is null
     * this service can't execute the requests. The translation (of a configuration) allows applying EMI model
     * on each configuration. Applying configurations toward a precise analysis model allows tools to run analysis
     * on the target system environment.
     * @param translator the translator that translates configurations
     * @param log defines if logging is enabled
     */
    public ServiceTranslateConfiguration(Translator translator, boolean log) {
        super(log);
        this.translator = translator;
        if (this.translator != null) {
            Log.i("Service: translation of configurations");
        }
    }

    /**
     * Translate a configuration to a tool analysis format.
     * @param header the header defining the data type incoming from the interpreter
     * @param connection the connection to the client and the interpreter
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void execute(EMIProtocol.Header header, IConnection connection) throws IOException {
        // Get the configuration
        EMIConfiguration configuration = EMIProtocolConfiguration.deserialize(connection.read(header.size));
        try {
            // Translator check
            if (translator == null) {
                throw new TranslatorException("not available");
            }
            // Log
            if (super.log || translator.hasLog()) {
                Log.d("Service: translate configuration (" + configuration.hashCode() + ")");
            }
            // Translate configurations
            String translation =  translator.translate(configuration);
            // Send the result to the client
            EMIProtocol.writeHeader(connection, new EMIProtocol.Header(EMIProtocol.RSP_TRANSLATE_CONFIGURATION,
                    translation.length()));
            connection.write(EMIProtocolTranslation.serialize(translation));
        } catch (TranslatorException exception) {
            // Send an error to the analysis client
            Log.e("Translation service: " + exception.getMessage());
            EMIProtocol.writeHeader(connection, new EMIProtocol.Header(EMIProtocol.RSP_ERROR));
        }
    }
}
