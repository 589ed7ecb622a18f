/*
 * Opens a TCP socket to a host and port with a 3000 ms connect timeout and turns off Nagle's
 * algorithm so small messages go out at once. It then wraps the socket in a TCPConnection that
 * callers reach through getConnection, and close releases that connection if one was opened.
 */
package emi.analysis.client.com;

import emi.analysis.com.IConnection;
import emi.analysis.com.TCPConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPClient
{
	private static final int CONNECTION_TIMEOUT = 3000;
	private String address;
	private int port;
	private IConnection connection;
	
	public IConnection getConnection()
	{
		return connection;
	}
	
	public void connect(String address, int port) throws IOException
	{
		this.address = address;
		this.port = port;
		try
		{
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(this.address, this.port), CONNECTION_TIMEOUT);
			socket.setTcpNoDelay(true);
			this.connection = new TCPConnection(socket);
		}
		catch (IOException e)
		{
			// The failure is rethrown with the host and port in its message, and only the cause's
			// message is kept.
			throw new IOException("Can't connect by TCP to the server @" + this.address + ":" + this.port + ", " + e.getMessage());
		}	
	}
	
	public void close() throws IOException
	{
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (IOException e)
		{
			throw new IOException("Can't close the TCP connection (" + e.getMessage() + ")");
		}
	}
}
