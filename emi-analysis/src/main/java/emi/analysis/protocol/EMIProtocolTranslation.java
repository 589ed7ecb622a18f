/*
 * Converts translation text to and from bytes using the platform's default charset.
 */
package emi.analysis.protocol;

public final class EMIProtocolTranslation
{
	private EMIProtocolTranslation()
	{
	}
	
	public static String deserialize(byte[] data)
	{
		return new String(data);
	}
	
	public static byte[] serialize(String translation)
	{
		return translation.getBytes();
	}
}
