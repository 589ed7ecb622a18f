/*
 * Holds one listening socket and at most one stored client connection: open binds the port on all
 * interfaces, accept blocks until a client connects and wraps its socket, and close shuts the
 * client before the server socket. accept throws if open has not run first.
 */
package emi.analysis.server.com;

import emi.analysis.com.IConnection;
import emi.analysis.com.TCPConnection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A TCPServer is used by an EMIServer to communicate efficiently with an
 * interpreter or a client.
 */
public class TCPServer {
    private int port;
    private ServerSocket serverSocket;
    private IConnection clientConnection;

    public IConnection getClientConnection(){
        return clientConnection;
    }

    public TCPServer(int port){
        this.port = port;
    }

    public void open() throws IOException{
        try {
            serverSocket = new ServerSocket(port);
        }
        catch (IOException e) {
            throw new IOException("TCP server exception: can't open the server @any:" + port + " " + e.getMessage());
        }
    }

    protected void accept() throws IOException{
        if (serverSocket != null){
            // Blocks the calling thread until a client connects; each call overwrites the stored
            // clientConnection.
            Socket clientSocket = serverSocket.accept();
            // Disables Nagle buffering so small protocol messages go out without delay.
            clientSocket.setTcpNoDelay(true);
            clientConnection = new TCPConnection(clientSocket);
        }
        else{
            throw new IOException("TCP server exception: try to accept a connection before openning the server");
        }
    }

    public void close() throws IOException{
        closeClient();
        closeServer();
    }

    private void closeClient() throws IOException{
        try {
            if (clientConnection != null){
                clientConnection.close();
                // Cleared so a repeated close skips the client.
                clientConnection = null;
            }
        }
        catch (IOException e) {
            throw new IOException("Can't close the TCP client connection (" + e.getMessage() + ")");
        }
    }

    private void closeServer() throws IOException{
        try {
            if (serverSocket != null){
                serverSocket.close();
            }
        }
        catch (IOException e) {
            throw new IOException("Can't close the TCP server connection (" + e.getMessage() + ")");
        }
    }
}
