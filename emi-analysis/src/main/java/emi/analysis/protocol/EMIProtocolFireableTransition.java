/*
 * Encodes fireable transitions as big-endian ints: active object id, CS value, transition id,
 * content length, then that many content ints. deserialize reads a four-byte count and then that
 * many transitions. It appends them to the caller's list and returns how many bytes it consumed.
 * serialize writes a single transition with no count, in a buffer sized by getSize.
 */
package emi.analysis.protocol;

import emi.analysis.model.EMIFireableTransition;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class EMIProtocolFireableTransition
{
	public static final int SIZEOF_NB_TRANSITIONS = 4;
	public static final int SIZEOF_ACTIVE_OBJECT_ID = 4;
	public static final int SIZEOF_ACTIVE_OBJECT_CS = 4;
	public static final int SIZEOF_TRANSITION_ID = 4;
	public static final int SIZEOF_TRANSITION_LENGTH = 4;
	public static final int SIZEOF_TRANSITION_CONTENT = 4;
	/**
	 * Sixteen bytes of fixed fields come before the content.
	 */
	public static final int SIZEOF_FIREABLE_TRANSITION_HEADER = SIZEOF_ACTIVE_OBJECT_ID + SIZEOF_ACTIVE_OBJECT_CS + SIZEOF_TRANSITION_ID + SIZEOF_TRANSITION_LENGTH;
	
	private EMIProtocolFireableTransition()
	{
	}
	
	public static int deserialize(ArrayList<EMIFireableTransition> fireableTransitions, byte[] data)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		int nb = byteBuffer.getInt();
		for (int i = 0; i < nb; i++)
		{
			int activeObjectId = byteBuffer.getInt();
			int activeObjectCS = byteBuffer.getInt();
			int transitionId = byteBuffer.getInt();
			int transitionLength = byteBuffer.getInt();
			// The length is checked against the remaining whole ints, so a corrupt length throws
			// BufferUnderflowException before the array is allocated.
			if (transitionLength < 0 || transitionLength > byteBuffer.remaining() / SIZEOF_TRANSITION_CONTENT)
			{
				throw new BufferUnderflowException();
			}
			int[] transitionContent = new int[transitionLength];
			for (int j = 0; j < transitionLength; j++)
			{
				transitionContent[j] = byteBuffer.getInt();
			}
			fireableTransitions.add(new EMIFireableTransition(activeObjectId, activeObjectCS, transitionId, transitionContent));
		}
		// The count field is included. Example: one transition with two content ints gives 4 + 16
		// + 8 = 28.
		return byteBuffer.position();
	}

	public static byte[] serialize(EMIFireableTransition transition)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(getSize(transition));
		byteBuffer.putInt(transition.getActiveObjectId());
		byteBuffer.putInt(transition.getActiveObjectCS());
		byteBuffer.putInt(transition.getTransitionId());
		byteBuffer.putInt(transition.getTransitionContent().length);
		for (int oneTransitionId : transition.getTransitionContent())
		{
			byteBuffer.putInt(oneTransitionId);
		}
		return byteBuffer.array();
	}
	
	public static int getSize(EMIFireableTransition transition)
	{
		// Example: three content ints give 16 + 12 = 28 bytes.
		return SIZEOF_FIREABLE_TRANSITION_HEADER + transition.getTransitionContent().length * SIZEOF_TRANSITION_CONTENT;
	}
}
