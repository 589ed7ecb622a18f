package emi.analysis.server;

import emi.analysis.com.IConnection;
import emi.analysis.protocol.EMIProtocol;
import emi.analysis.server.atom.AtomManager;
import emi.analysis.server.com.Forwarder;
import emi.analysis.server.com.TCPServer;
import emi.analysis.server.interpreter.ProxyInterpreter;
import emi.analysis.server.log.Log;
import emi.analysis.server.translator.Translator;

import java.io.IOException;
import java.util.HashMap;

/**
 * The EMI Server provides services other programs (the analysis programs) can use to help their analysis.
 * The Server's service are :
 * <li> the evaluation of atoms </li>
 * <li> the translation of a configuration into a tool analysis format </li>
 */
public class EMIServer extends TCPServer {

    /** defines if service execution are logged. */
    private boolean logServices;

    /**
     * gets if the service execution are logged.
     * @return true if service is logged, else false
     */
    public boolean hasLogServices() {
        return logServices;
    }

    /** the Server services. */
    private final HashMap<Byte, AService> services = new HashMap<>();

    /** the interpreter (here EMI runtime). */
    private ProxyInterpreter interpreter;

    /** the atom evaluation service */
    private ServiceEvaluateAtoms serviceEvaluateAtoms;

    /** the configuration translation service */
    private ServiceTranslateConfiguration serviceTranslateConfiguration;

    /** the fireable transition translation service */
    private ServiceTranslateFireableTransition serviceTranslateFireableTransition;

    /**
     * Constructs the EMI Server. If the analysis atoms are not empty and an interpreter from EMI
     * is also provided then the EMIServer will be able to evaluate those atoms for the client.
     * If a translator is provided the EMIServer will be able to provide several translations to the client.
     * @param port the TCP server port
     * @param interpreter the interpreter
     * @param atomManager the Atoms (optional)
     * @param translator   the translator (optional)
     * @param logServices defines if service logging is enable
     */
    public EMIServer(int port, ProxyInterpreter interpreter, AtomManager atomManager,
            Translator translator, boolean logServices) {
        super(port);
        this.logServices = logServices;
        this.interpreter = interpreter;
        this.interpreter.recordServer(this);

        serviceEvaluateAtoms = new ServiceEvaluateAtoms(atomManager, logServices);
        services.put(EMIProtocol.REQ_EVALUATE_ATOMS, serviceEvaluateAtoms);
        serviceTranslateConfiguration = new ServiceTranslateConfiguration(translator, logServices);
        services.put(EMIProtocol.REQ_TRANSLATE_CONFIGURATION, serviceTranslateConfiguration);
        serviceTranslateFireableTransition = new ServiceTranslateFireableTransition(translator, logServices);
        services.put(EMIProtocol.REQ_TRANSLATE_FIREABLE_TRANSITION, serviceTranslateFireableTransition);
    }

    /**
     * Runs the server, the server will wait until an EMI tool client connects to it. When the client
     * disconnects the methods run will stop the dispatches of the services to the client.
     * @return true if the server is closed else false
     * @throws IOException if an I/O error occurs
     */
    public boolean run() throws IOException {
        accept();
        Log.i("EMI Server accept the client");
        dispatch();
        Log.i("EMI Server lost the client");
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void accept() throws IOException {
        try {
            super.accept();
        } catch (IOException exception) {
            throw new IOException("Server exception: can't accept a client (" + exception.getMessage() + ")");
        }
    }

    /**
     * Dispatches the service to clients.
     */
    public void dispatch() {
        boolean connected = true;
        while (connected) {
            try {
                // Message forward to the interpreter: read header
                EMIProtocol.Header header = EMIProtocol.readHeader(getClientConnection());
                // Dispatch: the service to apply or if null message forward to the interpreter
                AService service = services.get(header.kind);
                if (service != null) {
                    service.execute(header, getClientConnection());
                } else {
                    if (logServices) {
                        Log.d("EMI Client forwarding: kind = " + header.kind + ", size = " + header.size);
                    }
                    Forwarder.forward(getClientConnection(), interpreter.getConnection(), header);
                }
            // client disconnect = end of analysis
            } catch (IOException exception) {
                connected = false;
                Log.i("EMI Server dispatch stop: " + exception.getMessage());
            }
        }
    }

    /**
     * Executes this method on interpreter disconnection.
     */
    public void onInterpreterDisconnect() {
        try {
            if (getClientConnection() != null) {
                EMIProtocol.writeHeader(getClientConnection(), new EMIProtocol.Header(EMIProtocol.RSP_ERROR));
            }
        } catch (IOException e) {
            Log.e("EMI Server exception: can't send error message to analysis client.");
        } finally {
            close();
        }
    }

    /**
     * Closes the server communication with the client and release interpreter.
     */
    @Override
    public void close() {
        Log.i("EMI Server close connection");
        interpreter.removeServer(this);
        try {
            super.close();
        } catch (IOException e) {
            Log.e("EMI Server exception: " + e.getMessage());
        }
    }

    /**
     * The Service interface.
     * All services have to implement this interface, this allows an easy services management by the EMI Server.
     */
    public abstract static class AService {
        /** define if logging is enable (true) or not (false) */
        protected boolean log;

        /**
         * Constructs a Service from the flag to active or not the service logging.
         * @param log define if logging is enable (true) or not (false)
         */
        public AService(boolean log) {
            this.log = log;
        }

        /**
         * Executes the service according to its type: e.g., atom evaluation or a configuration translation, etc.
         * @param header the header defining the data type incoming from the interpreter
         * @param connection the connection to the client and the interpreter
         * @throws IOException if an I/O error occurs
         */
        public abstract void execute(EMIProtocol.Header header, IConnection connection) throws IOException;
    }
}
