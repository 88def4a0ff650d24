package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Whether a link's on/off time is kept as given or only extends a longer running time (*_TIME_MODE, 1 bit).
 */
public enum LinkTimeMode {
	ABSOLUTE,
	MINIMAL;

	/**
	 * @return the constant names in declaration order; a parameter's raw value is the position
	 */
	public static String[] getNames() {
		final LinkTimeMode[] values = values();
		final String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			names[i] = values[i].name();
		}
		return names;
	}
}
