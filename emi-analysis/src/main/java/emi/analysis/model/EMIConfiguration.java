/*
 * Wraps the raw bytes of a configuration in a ByteBuffer. Equality and hashing follow the buffer's
 * remaining content, and copies clone the backing array. countDiffBytes compares this
 * configuration byte by byte with another one.
 */
package emi.analysis.model;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EMIConfiguration
{
	private ByteBuffer data;
	
	public EMIConfiguration()
	{
		data = null;
	}
	
	public EMIConfiguration(ByteBuffer data)
	{
		this.data = data;
	}
	
	public EMIConfiguration(byte[] data)
	{
		this.data = ByteBuffer.wrap(data);
	}
	
	public ByteBuffer getData()
	{
		return data;
	}

	public int getSize()
	{
		// Uses capacity, so the result ignores the buffer's position and limit.
		return data.capacity();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj instanceof EMIConfiguration )
		{
			return ((EMIConfiguration)obj).getData().equals(data);
		}
		else
		{
			return false;
		}
	}

	public EMIConfiguration createCopy()
	{
		return new EMIConfiguration(data.array().clone());
	}

	@Override
	public int hashCode()
	{
		return data.hashCode();
	}
	
	@Override
	public String toString()
	{
		return Arrays.toString(data.array());
	}

	public int countDiffBytes(EMIConfiguration configuration)
	{
		int count = 0;
		// Absolute get leaves both buffers' positions unchanged. The other configuration must hold
		// at least getSize() bytes or get throws IndexOutOfBoundsException.
		for (int i = 0; i < getSize(); i++)
		{
			if (getData().get(i) != configuration.getData().get(i))
			{
				count++;
			}
		}
		return count;
	}
}
