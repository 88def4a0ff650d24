package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * Condition types of a link (*_CT_*, 4 bits): how the value X sent by the link partner is compared with COND_VALUE_LO and COND_VALUE_HI before the link acts. The first is the default.
 */
public enum LinkConditionType {
	X_GE_COND_VALUE_LO,
	X_GE_COND_VALUE_HI,
	X_LT_COND_VALUE_LO,
	X_LT_COND_VALUE_HI,
	COND_VALUE_LO_LE_X_LT_COND_VALUE_HI,
	X_LT_COND_VALUE_LO_OR_X_GE_COND_VALUE_HI;

	/** the names in declaration order; a parameter's raw value is the position */
	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
