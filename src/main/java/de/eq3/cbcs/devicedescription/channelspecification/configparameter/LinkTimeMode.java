package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * Whether a link's on/off time is kept as given or only extends a longer running time (*_TIME_MODE, 1 bit).
 */
public enum LinkTimeMode {
	ABSOLUTE,
	MINIMAL;

	/** the names in declaration order; a parameter's raw value is the position */
	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
