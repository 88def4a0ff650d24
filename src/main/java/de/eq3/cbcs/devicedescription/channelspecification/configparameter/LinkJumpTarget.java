package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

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

	/**
	 * @return the constant names in declaration order; a parameter's raw value is the position
	 */
	public static String[] getNames() {
		final LinkJumpTarget[] values = values();
		final String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			names[i] = values[i].name();
		}
		return names;
	}
}
