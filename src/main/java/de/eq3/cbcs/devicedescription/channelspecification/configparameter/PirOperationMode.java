package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Operating modes of a motion detector (PIR_OPERATION_MODE, 2 bits).
 */
public enum PirOperationMode {
	PIR_OPERATION_MODE_NORMAL,
	PIR_OPERATION_MODE_DAY_ONLY,
	PIR_OPERATION_MODE_NIGHT_ONLY,
	PIR_OPERATION_MODE_OFF;

	/**
	 * @return the constant names in declaration order; a parameter's raw value is the position
	 */
	public static String[] getNames() {
		final PirOperationMode[] values = values();
		final String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			names[i] = values[i].name();
		}
		return names;
	}
}
