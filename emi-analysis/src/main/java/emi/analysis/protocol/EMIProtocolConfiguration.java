/*
 * Converts configurations to and from wire bytes without copying them, plus a four-byte big-endian
 * length prefix.
 */
package emi.analysis.protocol;

import emi.analysis.model.EMIConfiguration;

import java.nio.ByteBuffer;

public final class EMIProtocolConfiguration
{
	public static final int SIZEOF_CONFIGURATION_LENGTH = 4;
	
	private EMIProtocolConfiguration()
	{
	}
	
	public static byte[] serializeLength(int length)
	{
		ByteBuffer buffer = ByteBuffer.allocate(SIZEOF_CONFIGURATION_LENGTH);
		buffer.putInt(length);
		return buffer.array();
	}
	
	public static byte[] serialize(EMIConfiguration configuration)
	{
		// Returns the backing array, so the configuration must be array-backed and the caller
		// shares its bytes.
		return configuration.getData().array();
	}

	public static EMIConfiguration deserialize(byte[] data)
	{
		return new EMIConfiguration(data);
	}
}
