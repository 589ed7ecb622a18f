/*
 * Checked exception with an optional message, thrown when an atom id can't be computed.
 */
package emi.analysis.exception;

public class EMIException extends Exception
{
	private static final long serialVersionUID = 7831201319371286551L;

	public EMIException()
	{
		super();
	}
	public EMIException(String message)
	{
		super(message);
	}
}
