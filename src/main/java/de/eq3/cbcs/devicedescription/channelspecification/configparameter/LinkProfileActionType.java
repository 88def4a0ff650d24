package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * What a link does when it is triggered (*_PROFILE_ACTION_TYPE, 4 bits).
 */
public enum LinkProfileActionType {
	INACTIVE,
	JUMP_TO_TARGET,
	TOGGLE_TO_COUNTER,
	TOGGLE_INVERSE_TO_COUNTER;

	/** the names in declaration order; a parameter's raw value is the position */
	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
