package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * States of a switch's link state machine, used as the targets of the *_JT_* parameters (4 bits). The first means the command is ignored in that state.
 */
public enum LinkJumpTarget {
	NO_JUMP_IGNORE_COMMAND,
	ONDELAY,
	RAMPON,
	ON,
	OFFDELAY,
	RAMPOFF,
	OFF;

	/** the names in declaration order; a parameter's raw value is the position */
	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
