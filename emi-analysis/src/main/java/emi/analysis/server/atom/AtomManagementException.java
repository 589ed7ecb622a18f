package emi.analysis.server.atom;

/**
 * Exception thrown whenever an error occurs at atom management level. 
 *     
 */
public class AtomManagementException extends Exception {

	private static final long serialVersionUID = 8946226658021589554L;

	public AtomManagementException() {
		super();
	}
	
	public AtomManagementException(String message) {
		super(message);
	}
}
