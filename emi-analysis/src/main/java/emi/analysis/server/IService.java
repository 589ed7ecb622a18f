package emi.analysis.server;

import emi.analysis.com.IConnection;
import emi.analysis.protocol.EMIProtocol;

import java.io.IOException;

/**
 * The Service interface.
 * All services have to implement this interface, this allows an easy services management by the proxy.
 */
public interface IService {

    /**
     * Executes the service according to its type: e.g., atom evaluation or a configuration translation, etc.
     * @param header the header defining the data type incoming from the interpreter
     * @param connection the connection to the client and the interpreter
     * @throws IOException if an I/O error occurs
     */
    public void execute(EMIProtocol.Header header, IConnection connection) throws IOException;
}
