/*
 * Holds an atom: a string of code, a one-byte priority, a 16-byte id and that id's uppercase hex
 * form. The id is either the MD5 digest of the code, an int written big-endian into the first four
 * bytes followed by zeros, or an array given by the caller. The hex form is computed once in the
 * constructor, so the array from getId must not be modified or the two no longer match.
 */
package emi.analysis.model;

import emi.analysis.annotation.SuppressFBWarnings;
import emi.analysis.exception.EMIException;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

public class EMIAtom
{
	public static final String DIGEST_ALGORITHM = "MD5";
	public static final int SIZEOF_ATOM_ID = 16;
	private byte[] id;
	private String idHexa;
	
	public static final int SIZEOF_ATOM_PRIORITY = 1;
	private byte priority;
	private String stringCode;

	public EMIAtom(String stringCode) throws EMIException
	{
		this(stringCode, (byte)0);
	}

	public EMIAtom(String stringCode, byte priority) throws EMIException
	{
		try
		{
			// getBytes uses the platform default charset, so the digest of non-ASCII code depends
			// on that charset.
			id = MessageDigest.getInstance(DIGEST_ALGORITHM).digest(stringCode.getBytes());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new EMIException("EMI Atom exception: cannot generate atom id (" + e.getMessage() + ")");
		}
		idHexa = DatatypeConverter.printHexBinary(id);
		this.stringCode = stringCode;
		this.priority = priority;
	}

	public EMIAtom(int id, String stringCode)
	{
		this(id, stringCode, (byte)0);
	}

	public EMIAtom(int id, String stringCode, byte priority)
	{
		// Example: id 1 gives the bytes 00 00 00 01 followed by twelve zero bytes, so idHexa is
		// "00000001" followed by 24 zeros.
		this.id = ByteBuffer.allocate(SIZEOF_ATOM_ID).putInt(id).array(); 
		idHexa  = DatatypeConverter.printHexBinary(this.id);
		this.stringCode = stringCode;
		this.priority = priority;
	}

	@SuppressFBWarnings(value="EI_EXPOSE_REP", justification="avoid unnecessary id clone")
	public EMIAtom(byte[] id, String stringCode, byte priority)
	{
		// The caller's array is stored as is and stays shared with the caller.
		this.id = id; 
		idHexa  = DatatypeConverter.printHexBinary(this.id);
		this.stringCode = stringCode;
		this.priority = priority;
	}
	
	@SuppressFBWarnings(value="EI_EXPOSE_REP", justification="avoid unnecessary id clone")
	public byte[] getId()
	{
		return id;
	}

	public String getIdHexa()
	{
		return idHexa;
	}
	
	public byte getPriority()
	{
		return priority;
	}

	public String getStringCode()
	{
		return stringCode;
	}

	/**
	 * Counts the UTF-16 chars of the string code, not its encoded bytes.
	 */
	public int length()
	{
		return getStringCode().length();
	}

	@Override
	public String toString()
	{
		return "[" + idHexa + ", " + priority + ", " + stringCode + "]";
	}
}
