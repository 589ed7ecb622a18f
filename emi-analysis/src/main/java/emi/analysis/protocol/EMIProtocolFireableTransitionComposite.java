/*
 * Encodes groups of fireable transitions by nesting the single-transition format: a four-byte
 * group count, then for each group a transition count and its transitions. serialize and getSize
 * handle one group, and deserialize reads several groups into the caller's list.
 */
package emi.analysis.protocol;

import emi.analysis.model.EMIFireableTransition;
import emi.analysis.model.EMIFireableTransitionComposite;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class EMIProtocolFireableTransitionComposite
{	
	public static final int SIZEOF_NB_TRANSITIONS = 4;

	private EMIProtocolFireableTransitionComposite()
	{
	}
	
	public static int deserialize(ArrayList<EMIFireableTransitionComposite> fireableCompositeTransitions, byte[] data)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		int nb = byteBuffer.getInt();
		int totalRead = SIZEOF_NB_TRANSITIONS;
		for (int i = 0; i < nb; i++)
		{
			ArrayList<EMIFireableTransition> fireableTransitions = new ArrayList<EMIFireableTransition>();
			// compact moves the unread bytes to the front of the backing array, so the nested
			// deserialize starts at index 0 of the next group. Setting the position to its byte
			// count then marks that group as read before the next compact.
			int bytesRead = EMIProtocolFireableTransition.deserialize(fireableTransitions, byteBuffer.compact().array());
			byteBuffer.position(bytesRead);
			totalRead += bytesRead;
			fireableCompositeTransitions.add(new EMIFireableTransitionComposite(fireableTransitions));
		}
		// Example: one group holding one transition with no content gives 4 + (4 + 16) = 24.
		return totalRead;
	}

	public static byte[] serialize(EMIFireableTransitionComposite transition)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(getSize(transition));
		byteBuffer.putInt(transition.getTransitions().size());
		for (EMIFireableTransition fireableTransition : transition.getTransitions())
		{
			byteBuffer.put(EMIProtocolFireableTransition.serialize(fireableTransition));
		}
		return byteBuffer.array();
	}
	
	public static int getSize(EMIFireableTransitionComposite transition)
	{
		int size = SIZEOF_NB_TRANSITIONS;
		for (EMIFireableTransition fireableTransition : transition.getTransitions())
		{
			size += EMIProtocolFireableTransition.getSize(fireableTransition);
		}
		return size;
	}
}
