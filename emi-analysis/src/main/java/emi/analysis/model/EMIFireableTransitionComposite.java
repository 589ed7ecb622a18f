/*
 * Groups fireable transitions into one unit, printed one per line with a /\ line between them.
 */
package emi.analysis.model;

import java.util.ArrayList;
import java.util.List;

public class EMIFireableTransitionComposite
{
	private List<EMIFireableTransition> transitions;
	
	public EMIFireableTransitionComposite(List<EMIFireableTransition> transitions)
	{
		this.transitions = transitions;
	}

	public List<EMIFireableTransition> getTransitions()
	{
		return transitions;
	}
	
	public EMIFireableTransitionComposite createCopy()
	{
		// Copies only the list, so both composites share the same transition objects.
		List<EMIFireableTransition> list = new ArrayList<EMIFireableTransition>(getTransitions());
		return new EMIFireableTransitionComposite(list);
	}

	@Override
	public String toString()
	{
		// Reads element 0 first, so the list must hold at least one transition or this throws
		// IndexOutOfBoundsException.
		StringBuilder sb = new StringBuilder(getTransitions().get(0).toString());
		for (int i = 1; i < getTransitions().size(); i++)
		{
			sb.append("\n/\\\n");
			sb.append(getTransitions().get(i));
		}
		return sb.toString();
	}
}
