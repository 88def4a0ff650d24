package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Climate control modes a key link can set (*_CONTROL_MODE_RC, 4 bits).
 */
public enum LinkControlModeRC {
	NO_FUNCTION,
	AUTOMATIC,
	MANUAL,
	BOOST,
	COMFORT,
	ECO,
	TOGGLE_AUTOMATIC_MANUAL;

	/**
	 * @return the constant names in declaration order; a parameter's raw value is the position
	 */
	public static String[] getNames() {
		final LinkControlModeRC[] values = values();
		final String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			names[i] = values[i].name();
		}
		return names;
	}
}
