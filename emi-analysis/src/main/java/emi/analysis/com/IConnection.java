/*
 * Byte-level link: write a buffer, read a requested number of bytes, close.
 */
package emi.analysis.com;

import java.io.IOException;

public interface IConnection
{
	public void write(byte[] buf)throws IOException;
	public byte[] read(int size) throws IOException;
	public void close() throws IOException;
}
