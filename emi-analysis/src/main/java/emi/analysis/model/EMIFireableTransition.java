/*
 * Holds one fireable transition as an active object id, that object's CS value, a transition id
 * and an int array of content. These are the four fields the protocol layer reads and writes for
 * each transition.
 */
package emi.analysis.model;

import java.util.Arrays;

public class EMIFireableTransition
{
	private int activeObjectId;
	private int activeObjectCS;
	private int transitionId;
	private int[] transitionContent;
	
	public EMIFireableTransition(int activeObjectId, int activeObjectCS, int transitionId, int[] transitionContent)
	{
		this.activeObjectId = activeObjectId;
		this.activeObjectCS = activeObjectCS;
		this.transitionId = transitionId;
		this.transitionContent = transitionContent;
	}
	
	public int getActiveObjectId()
	{
		return activeObjectId;
	}
	
	public int getActiveObjectCS()
	{
		return activeObjectCS;
	}
	
	public int getTransitionId()
	{
		return transitionId;
	}
	
	public int[] getTransitionContent()
	{
		return transitionContent;
	}
	
	public EMIFireableTransition createCopy()
	{
		// Clones the content array so the copy doesn't share it with the original. The getter
		// itself returns the stored array.
		return new EMIFireableTransition(getActiveObjectId(), getActiveObjectCS(), getTransitionId(), getTransitionContent().clone());
	}

	@Override
	public String toString()
	{
		return "ao: " + getActiveObjectId() + " cs: " + getActiveObjectCS() + " tr: " + getTransitionId() + " content: " + Arrays.toString(getTransitionContent());
	}
}
