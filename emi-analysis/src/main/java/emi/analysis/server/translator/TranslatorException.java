/*
 * Checked exception for translation failures, with an optional message.
 */
package emi.analysis.server.translator;

public class TranslatorException extends Exception {

	private static final long serialVersionUID = 6120419976752063825L;

	public TranslatorException() {
		super();
	}

	public TranslatorException(String message) {
		super(message);
	}
}
