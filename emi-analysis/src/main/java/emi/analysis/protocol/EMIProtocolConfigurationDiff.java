/*
 * Encodes a configuration as the bytes that differ from a reference, each one as a four-byte index
 * followed by the new value. Decoding rebuilds the configuration by patching a copy of the
 * reference.
 */
package emi.analysis.protocol;

import emi.analysis.model.EMIConfiguration;

import java.nio.ByteBuffer;

public final class EMIProtocolConfigurationDiff
{
	public static final int SIZEOF_CONFIGURATION_DIFF = 5;

	private EMIProtocolConfigurationDiff()
	{
	}
	
	public static EMIConfiguration createConfiguration(byte[] data, EMIConfiguration referenceConfiguration)
	{
		EMIConfiguration configuration = referenceConfiguration.createCopy();
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		// Example: the entry 00 00 00 07 2A sets byte 7 of the copy to 0x2A. If data isn't a
		// multiple of five bytes, the last entry throws IndexOutOfBoundsException.
		for (int i = 0; i < byteBuffer.capacity(); i += SIZEOF_CONFIGURATION_DIFF)
		{
			configuration.getData().put(byteBuffer.getInt(i), byteBuffer.get(i + Integer.BYTES));
		}
		return configuration;
	}

	public static byte[] createConfigurationDiff(EMIConfiguration configuration, EMIConfiguration referenceConfiguration)
	{
		// Sized with countDiffBytes first so the loop below fills the buffer exactly.
		ByteBuffer byteBuffer = ByteBuffer.allocate(configuration.countDiffBytes(referenceConfiguration) * SIZEOF_CONFIGURATION_DIFF);
		for (int i = 0; i < configuration.getSize(); i++)
		{
			if (referenceConfiguration.getData().get(i) != configuration.getData().get(i))
			{
				byteBuffer.putInt(i);
				byteBuffer.put(configuration.getData().get(i));
			}
		}
		return byteBuffer.array();
	}
}
