package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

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

	/** the names in declaration order; a parameter's raw value is the position */
	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
