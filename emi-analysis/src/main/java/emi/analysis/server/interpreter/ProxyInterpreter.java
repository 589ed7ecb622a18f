package emi.analysis.server.interpreter;

import emi.analysis.client.com.TCPClient;
import emi.analysis.protocol.EMIProtocol;
import emi.analysis.server.EMIServer;
import emi.analysis.server.com.Forwarder;
import emi.analysis.server.log.Log;

import java.io.IOException;

/**
 * Represents a local interpreter proxy when the interpreter is remote.
 * 
 * Here is a schemas to represent its role:
 * 
 *                               - EMIServer
 *                             /    
 * (LocalClient) <-> ProxyInterpreter
 *                             \     
 *                              + RemoteInterpreter
 * 
 * Normally, in a local emi there are only one proxy for one client and one
 * interpreter.
 */
public final class ProxyInterpreter extends TCPClient {

    private volatile EMIServer server;
    private Dispatcher dispatcher;

    public ProxyInterpreter(String address, int port) throws IOException{

        // connect to the remote interpreter and launch the processing of incoming messages.
        try {
            connect(address, port);
            dispatcher = new Dispatcher(this);
            dispatcher.start();
        }
        catch (IOException e) {
            throw new IOException("Proxy interpreter exception: " + e.getMessage());
        }
    }

    /**
     * Records an EMIServer. The interpreter forwards all messages incoming.
     * Only one server per proxy is currently allowed.
     */
    public void recordServer(EMIServer _server){
        server = _server;
    }

    /**
     * Removes an EMIServer.
     */
    public void removeServer(EMIServer _server){
        server = null;
    }

    /**
     * Close the connection with the remote interpreter and stop the dispatcher.
     */
    @Override
    public void close(){
        try {
            dispatcher.stopRunning();
            super.close();
        }
        catch (IOException e) {
            Log.e("Proxy interpreter exception: " + e.getMessage());
        }
    }

    /**
     * Intern class
     * 
     * Dispatch the messages from the TCP connection (e.g. with the remote
     * interpreter) to the recorded server.
     */
    private static class Dispatcher extends Thread {

        private boolean isRunning;
        private ProxyInterpreter interpreter;

        Dispatcher(ProxyInterpreter _interpreter){
            interpreter = _interpreter;
            isRunning = false;
        }

        public void run(){
            isRunning = true;
            while (isRunning){
                try {
                    EMIProtocol.Header header = EMIProtocol.readHeader(interpreter.getConnection());
                    EMIServer server = interpreter.server;
                    if (server != null){
                        if (server.hasLogServices()){
                            Log.d("Interpreter forwarding: kind = " + header.kind + ", size = " + header.size);
                        }
                        Forwarder.forward(interpreter.getConnection(), server.getClientConnection(), header);
                    }
                    else{
                        throw new IOException("no forwarding (no server available)");
                    }
                }
                catch (IOException e) {
                    Log.i("Interpreter dispatch stop: " + e.getMessage());
                    isRunning = false;
                    EMIServer server = interpreter.server;
                    if (server != null){
                        server.onInterpreterDisconnect();
                    }
                }
            }
        }

        private void stopRunning(){
            isRunning = false;
        }
    }
}
