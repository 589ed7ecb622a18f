/*
 * Defines the kinds of transition identifier, each paired with a numeric code and a name; numeric
 * lookup matches codes exactly.
 */
package emi.analysis.server.translator;

public enum TransitionIdKind {
	NO_TRANSITION_ID(     -1, "NO_TRANSITION_ID"),
	INITIAL_TRANSITION_ID(-2, "INITIAL_TRANSITION_ID"),
	IMPLICIT_TRANSITION_ID(-3, "IMPLICIT_TRANSITION_ID"),
	EXPLICIT_TRANSITION_ID(0, "EXPLICIT_TRANSITION_ID");

	private int value;
	private String stringValue;

	private TransitionIdKind(int value, String stringValue) {
		this.value = value;
		this.stringValue = stringValue;
	}

	/**
	 * Any code other than -1, -2, -3 or 0 falls back to NO_TRANSITION_ID, so 5 yields
	 * NO_TRANSITION_ID.
	 */
	public static TransitionIdKind getTransitionIdKindByValue(int value) {
		for (TransitionIdKind e: values()) {
			if (e.getValue() == value) {
				return e;
			}
		}
		return NO_TRANSITION_ID;
	}

	public int getValue() {
		return value;
	}

	public String getStringValue() {
		return stringValue;
	}
}
