/*
 * Defines the message codes and the five-byte header of the client/server protocol. A message
 * starts with a one-byte kind taken from the request or response codes, followed by a four-byte
 * big-endian size. readHeader and writeHeader move that header over an IConnection, and the
 * sibling EMIProtocol classes encode the payloads.
 */
package emi.analysis.protocol;

import emi.analysis.com.IConnection;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class EMIProtocol
{	
	// request types
	public static final byte REQ_RESET                             = 1;
	public static final byte REQ_RESET_DIFF                        = 2;
	public static final byte REQ_ASK_DIFF_AVAILABLE                = 3;
	public static final byte REQ_GET_CONFIGURATION                 = 4;
	public static final byte REQ_GET_CONFIGURATION_DIFF            = 5;
	public static final byte REQ_SET_CONFIGURATION                 = 6;
	public static final byte REQ_SET_CONFIGURATION_DIFF            = 7;
	public static final byte REQ_GET_FIREABLE_TRANSITIONS          = 8;
	public static final byte REQ_FIRE_TRANSITION                   = 9;
	public static final byte REQ_SET_C_GET_FT                      = 10;
	public static final byte REQ_SET_C_GET_FT_DIFF                 = 11;
	public static final byte REQ_SET_C_FIRE_T_GET_C                = 12;
	public static final byte REQ_SET_C_FIRE_T_GET_C_DIFF           = 13;
	public static final byte REQ_LOAD_ATOM                         = 14;
	public static final byte REQ_EVALUATE_ATOMS                    = 15;
	/**
	 * Translation requests use codes 101 and up, apart from the 1 to 15 range of the other
	 * requests.
	 */
	public static final byte REQ_TRANSLATE_CONFIGURATION           = 101;
	public static final byte REQ_TRANSLATE_FIREABLE_TRANSITION     = 102;
	
	// response types
	public static final byte RSP_ERROR                             = 1;
	public static final byte RSP_DIFF_AVAILABLE                    = 2;
	public static final byte RSP_CONFIGURATION                     = 3;
	public static final byte RSP_CONFIGURATION_DIFF                = 4;
	public static final byte RSP_FIREABLE_TRANSITIONS              = 5;
	public static final byte RSP_ATOMS_EVALUATION                  = 6;
	/**
	 * Response codes overlap request codes (1 is both REQ_RESET and RSP_ERROR), so a kind byte
	 * only has meaning once the direction of the message is known.
	 */
	public static final byte RSP_TRANSLATE_CONFIGURATION           = 101;
	public static final byte RSP_TRANSLATE_FIREABLE_TRANSITION     = 102;

	private EMIProtocol()
	{
	}
	
	public static class Header
	{
		public byte kind;
		public static final int SIZEOF_KIND = 1;
		
		public int size;
		public static final int SIZEOF_SIZE = 4;
		
		/**
		 * Five bytes: kind first, then size.
		 */
		public static final int SIZEOF_HEADER = SIZEOF_KIND + SIZEOF_SIZE;
		
		public Header()
		{
			this((byte)0, 0);
		}
		
		public Header(byte kind)
		{
			this(kind, 0);
		}
		
		public Header(byte kind, int size)
		{
			this.kind = kind;
			this.size = size;
		}
	}
	
	private static byte readKind(IConnection connection) throws IOException
	{
		// Only the first returned byte is used.
		return connection.read(Header.SIZEOF_KIND)[0];
	}
	
	private static int readSize(IConnection connection) throws IOException
	{
		// ByteBuffer defaults to big-endian, so the bytes 00 00 01 00 read as 256.
		return ByteBuffer.wrap(connection.read(Header.SIZEOF_SIZE)).getInt();
	}
	
	public static Header readHeader(IConnection connection) throws IOException
	{
		Header header = new Header();
		// The kind has to be read before the size, in the same order writeHeader puts them on the
		// wire.
		header.kind = readKind(connection);
		header.size = readSize(connection);
		return header;
	}

	public static void writeHeader(IConnection connection, Header header) throws IOException
	{
		// Example: kind 4 with size 12 is sent as 04 00 00 00 0C.
		connection.write(ByteBuffer.allocate(Header.SIZEOF_HEADER).put(header.kind).putInt(header.size).array());
	}
}
