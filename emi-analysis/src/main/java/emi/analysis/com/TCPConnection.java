/*
 * Wraps a connected socket as an IConnection: each write is flushed at once, and each read blocks
 * until exactly size bytes have arrived.
 */
package emi.analysis.com;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class TCPConnection implements IConnection
{
	private Socket socket;
	private DataInputStream input;
	private OutputStream output;

	public TCPConnection(Socket socket) throws IOException
	{
		this.socket = socket;
		this.input = new DataInputStream(socket.getInputStream());
		this.output = socket.getOutputStream();
	}

	@Override
	public void write(byte[] buf) throws IOException
	{
		output.write(buf);
		output.flush();
	}

	@Override
	public byte[] read(int size) throws IOException
	{
		byte[] buf = new byte[size];
		try
		{
			input.readFully(buf);
		}
		catch (EOFException e)
		{
			// A stream that ends before the buffer fills becomes a plain IOException, so callers
			// handle a peer close like any other I/O error.
			throw new IOException("connection closed by the peer");
		}
		return buf;
	}

	@Override
	public void close() throws IOException
	{
		socket.close();
	}
}
