package de.eq3.cbcs.devicemanagement;

/**
 * Inclusion state of a device; the value is what persistence stores.
 */
public enum InclusionState {
	UNKNOWN(0),
	INCLUDED(1),
	TO_BE_EXCLUDED(2),
	EXCLUDED(3);

	private final int value;

	private InclusionState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Unknown values give UNKNOWN.
	 */
	public static InclusionState fromValue(int value) {
		for (InclusionState state : values()) {
			if (state.value == value) {
				return state;
			}
		}
		return UNKNOWN;
	}
}
