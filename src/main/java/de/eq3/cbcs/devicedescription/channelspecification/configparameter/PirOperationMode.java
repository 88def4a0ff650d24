package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * Operating modes of a motion detector (PIR_OPERATION_MODE, 2 bits).
 */
public enum PirOperationMode {
	PIR_OPERATION_MODE_NORMAL,
	PIR_OPERATION_MODE_DAY_ONLY,
	PIR_OPERATION_MODE_NIGHT_ONLY,
	PIR_OPERATION_MODE_OFF;

	/** the names in declaration order; a parameter's raw value is the position */
	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
