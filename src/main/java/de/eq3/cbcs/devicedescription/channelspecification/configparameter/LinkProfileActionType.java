package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * What a link does when it is triggered (*_PROFILE_ACTION_TYPE, 4 bits).
 */
public enum LinkProfileActionType {
	INACTIVE,
	JUMP_TO_TARGET,
	TOGGLE_TO_COUNTER,
	TOGGLE_INVERSE_TO_COUNTER;

	/**
	 * @return the constant names in declaration order; a parameter's raw value is the position
	 */
	public static String[] getNames() {
		final LinkProfileActionType[] values = values();
		final String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			names[i] = values[i].name();
		}
		return names;
	}
}
