/*
 * Gathers the string keys of link parameters as constants of one interface. These parameters set
 * how a channel reacts to a received command, depending on its current state and on whether the
 * command carries the long-press flag. Every behaviour comes as an adjacent pair, with a SHORT_
 * key for commands without the flag followed by a LONG_ key for commands with it, giving 25 pairs.
 * Each value repeats its field name, and each constant carries @ParameterDocumentation text. The
 * interface has no methods or state. Its values are compile-time constants, so they are copied
 * into the classes that use them when those classes are compiled.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * All available Link Parameter.
 * 
 *
 */
public interface LinkConfigurationParameterIdentifier
{

	/**
	 * The eight _CT_ keys give a condition type for each of four channel states, OFF DELAY, ON
	 * DELAY, OFF and ON, once for short and once for long commands. The jump-target keys further
	 * down repeat the same four states in the same order, so the two groups line up key for key.
	 */
	@ParameterDocumentation (text = "Configuration Value for the condition type in state OFF DELAY for a command without long press flag was received")
	public static final String SHORT_CT_OFFDELAY = "SHORT_CT_OFFDELAY";

	@ParameterDocumentation (text = "Configuration Value for the condition type in state OFF DELAY for a command with long press flag was received")
	public static final String LONG_CT_OFFDELAY = "LONG_CT_OFFDELAY";

	@ParameterDocumentation (text = "Configuration Value for the condition type in state ON DELAY for a command without long press flag was received")
	public static final String SHORT_CT_ONDELAY = "SHORT_CT_ONDELAY";

	@ParameterDocumentation (text = "Configuration Value for the condition type in state ON DELAY for a command with long press flag was received")
	public static final String LONG_CT_ONDELAY = "LONG_CT_ONDELAY";

	@ParameterDocumentation (text = "Configuration Value for the condition type in state OFF for a command without long press flag was received")
	public static final String SHORT_CT_OFF = "SHORT_CT_OFF";

	@ParameterDocumentation (text = "Configuration Value for the condition type in state OFF for a command with long press flag was received")
	public static final String LONG_CT_OFF = "LONG_CT_OFF";

	@ParameterDocumentation (text = "Configuration Value for the condition type in state ON for a command without long press flag was received")
	public static final String SHORT_CT_ON = "SHORT_CT_ON";

	@ParameterDocumentation (text = "Configuration Value for the condition type in state ON for a command with long press flag was received")
	public static final String LONG_CT_ON = "LONG_CT_ON";

	/**
	 * Low and high condition values follow as two SHORT/LONG pairs, with LO listed before HI.
	 */
	@ParameterDocumentation (text = "Configuration Value for the low condition value for a command without long press flag was received")
	public static final String SHORT_COND_VALUE_LO = "SHORT_COND_VALUE_LO";

	@ParameterDocumentation (text = "Configuration Value for the low condition value for a command with long press flag was received")
	public static final String LONG_COND_VALUE_LO = "LONG_COND_VALUE_LO";

	@ParameterDocumentation (text = "Configuration Value for the high condition value for a command without long press flag was received")
	public static final String SHORT_COND_VALUE_HI = "SHORT_COND_VALUE_HI";

	@ParameterDocumentation (text = "Configuration Value for the high condition value for a command with long press flag was received")
	public static final String LONG_COND_VALUE_HI = "LONG_COND_VALUE_HI";

	/**
	 * Sixteen keys describe four times: on delay, on time, off delay and off time. Each time is
	 * given by a time base and a time factor, and each for short and long commands, so 4 × 2 × 2 =
	 * 16. Within each time the base key comes before its factor key.
	 */
	@ParameterDocumentation (text = "Configuration Value for the on delay time base for a command without long press flag was received")
	public static final String SHORT_ONDELAY_TIME_BASE = "SHORT_ONDELAY_TIME_BASE";

	@ParameterDocumentation (text = "Configuration Value for the on delay time base for a command with long press flag was received")
	public static final String LONG_ONDELAY_TIME_BASE = "LONG_ONDELAY_TIME_BASE";

	@ParameterDocumentation (text = "Configuration Value for the on delay time factor for a command without long press flag was received")
	public static final String SHORT_ONDELAY_TIME_FACTOR = "SHORT_ONDELAY_TIME_FACTOR";

	@ParameterDocumentation (text = "Configuration Value for the on delay time factor for a command with long press flag was received")
	public static final String LONG_ONDELAY_TIME_FACTOR = "LONG_ONDELAY_TIME_FACTOR";

	@ParameterDocumentation (text = "Configuration Value for the on time base for a command without long press flag was received")
	public static final String SHORT_ON_TIME_BASE = "SHORT_ON_TIME_BASE";

	@ParameterDocumentation (text = "Configuration Value for the on time base for a command with long press flag was received")
	public static final String LONG_ON_TIME_BASE = "LONG_ON_TIME_BASE";

	@ParameterDocumentation (text = "Configuration Value for the on time factor for a command without long press flag was received")
	public static final String SHORT_ON_TIME_FACTOR = "SHORT_ON_TIME_FACTOR";

	@ParameterDocumentation (text = "Configuration Value for the on time factor for a command with long press flag was received")
	public static final String LONG_ON_TIME_FACTOR = "LONG_ON_TIME_FACTOR";

	@ParameterDocumentation (text = "Configuration Value for the off delay time base for a command without long press flag was received")
	public static final String SHORT_OFFDELAY_TIME_BASE = "SHORT_OFFDELAY_TIME_BASE";

	@ParameterDocumentation (text = "Configuration Value for the off delay time base for a command with long press flag was received")
	public static final String LONG_OFFDELAY_TIME_BASE = "LONG_OFFDELAY_TIME_BASE";

	@ParameterDocumentation (text = "Configuration Value for the off delay time factor for a command without long press flag was received")
	public static final String SHORT_OFFDELAY_TIME_FACTOR = "SHORT_OFFDELAY_TIME_FACTOR";

	@ParameterDocumentation (text = "Configuration Value for the off delay time factor for a command with long press flag was received")
	public static final String LONG_OFFDELAY_TIME_FACTOR = "LONG_OFFDELAY_TIME_FACTOR";

	@ParameterDocumentation (text = "Configuration Value for the off time base for a command without long press flag was received")
	public static final String SHORT_OFF_TIME_BASE = "SHORT_OFF_TIME_BASE";

	@ParameterDocumentation (text = "Configuration Value for the off time base for a command with long press flag was received")
	public static final String LONG_OFF_TIME_BASE = "LONG_OFF_TIME_BASE";

	@ParameterDocumentation (text = "Configuration Value for the off time factor for a command without long press flag was received")
	public static final String SHORT_OFF_TIME_FACTOR = "SHORT_OFF_TIME_FACTOR";

	@ParameterDocumentation (text = "Configuration Value for the off time factor for a command with long press flag was received")
	public static final String LONG_OFF_TIME_FACTOR = "LONG_OFF_TIME_FACTOR";

	/**
	 * The time-mode keys choose, separately for on time and off time and for short and long
	 * commands, whether that time is minimal or absolute.
	 */
	@ParameterDocumentation (text = "Configuration Value for the on time mode, whether it is minimal or absolute, for a command without long press flag was received")
	public static final String SHORT_ON_TIME_MODE = "SHORT_ON_TIME_MODE";

	@ParameterDocumentation (text = "Configuration Value for the on time mode, whether it is minimal or absolute, for a command with long press flag was received")
	public static final String LONG_ON_TIME_MODE = "LONG_ON_TIME_MODE";

	@ParameterDocumentation (text = "Configuration Value for the on time mode, whether it is minimal or absolute, for a command without long press flag was received")
	public static final String SHORT_OFF_TIME_MODE = "SHORT_OFF_TIME_MODE";

	@ParameterDocumentation (text = "Configuration Value for the off time mode, whether it is minimal or absolute, for a command with long press flag was received")
	public static final String LONG_OFF_TIME_MODE = "LONG_OFF_TIME_MODE";

	/**
	 * MULTIEXECUTE concerns running a command more than once on the same key press counter, set
	 * per press type.
	 */
	@ParameterDocumentation (text = "Configuration Value for the multiple execute on same key press counter for a command without long press flag was received")
	public static final String SHORT_MULTIEXECUTE = "SHORT_MULTIEXECUTE";

	@ParameterDocumentation (text = "Configuration Value for the multiple execute on same key press counter for a command with long press flag was received")
	public static final String LONG_MULTIEXECUTE = "LONG_MULTIEXECUTE";

	@ParameterDocumentation (text = "Configuration Value for the multiple execute for a command without long press flag was received")
	public static final String SHORT_PROFILE_ACTION_TYPE = "SHORT_PROFILE_ACTION_TYPE";

	@ParameterDocumentation (text = "Configuration Value for the multiple execute for a command with long press flag was received")
	public static final String LONG_PROFILE_ACTION_TYPE = "LONG_PROFILE_ACTION_TYPE";

	/**
	 * The eight _JT_ keys name the jump target for each channel state, in the same OFF DELAY, ON
	 * DELAY, OFF, ON order as the condition-type keys. When a short command arrives while the
	 * channel is in state ON, SHORT_JT_ON is the key whose value applies.
	 */
	@ParameterDocumentation (text = "Configuration Value for the jump target if the channel is in OFF DELAY state and a command without long press flag was received")
	public static final String SHORT_JT_OFFDELAY = "SHORT_JT_OFFDELAY";

	@ParameterDocumentation (text = "Configuration Value for the jump target if the channel is in OFF DELAY state and a command with long press flag was received")
	public static final String LONG_JT_OFFDELAY = "LONG_JT_OFFDELAY";

	@ParameterDocumentation (text = "Configuration Value for the jump target if the channel is in ON DELAY state and a command without long press flag was received")
	public static final String SHORT_JT_ONDELAY = "SHORT_JT_ONDELAY";

	@ParameterDocumentation (text = "Configuration Value for the jump target if the channel is in ON DELAY state and a command with long press flag was received")
	public static final String LONG_JT_ONDELAY = "LONG_JT_ONDELAY";

	@ParameterDocumentation (text = "Configuration Value for the jump target if the channel is in OFF state and a command without long press flag was received")
	public static final String SHORT_JT_OFF = "SHORT_JT_OFF";

	@ParameterDocumentation (text = "Configuration Value for the jump target if the channel is in OFF state and a command with long press flag was received")
	public static final String LONG_JT_OFF = "LONG_JT_OFF";

	@ParameterDocumentation (text = "Configuration Value for the jump target if the channel is in ON state and a command without long press flag was received")
	public static final String SHORT_JT_ON = "SHORT_JT_ON";

	@ParameterDocumentation (text = "Configuration Value for the jump target if the channel is in ON state and a command with long press flag was received")
	public static final String LONG_JT_ON = "LONG_JT_ON";

	/**
	 * The last six keys concern remote controls: a control mode, a temperature for that mode and a
	 * delta temperature, again per press type. SHORT_DELTA_TEMPERATURE and LONG_DELTA_TEMPERATURE
	 * lack the _RC suffix that the other four carry, so a suffix test on "_RC" finds only four of
	 * them.
	 */
	@ParameterDocumentation (text = "Configuration Value for the control mode of remote controls and a command without long press flag was received")
	public static final String SHORT_CONTROL_MODE_RC = "SHORT_CONTROL_MODE_RC";

	@ParameterDocumentation (text = "Configuration Value for the control mode of remote controls and a command with long press flag was received")
	public static final String LONG_CONTROL_MODE_RC = "LONG_CONTROL_MODE_RC";

	@ParameterDocumentation (text = "Configuration Value for the temperature for specific control mode of remote controls and a command without long press flag was received")
	public static final String SHORT_TEMPERATURE_RC = "SHORT_TEMPERATURE_RC";

	@ParameterDocumentation (text = "Configuration Value for the temperature for specific control mode of remote controls and a command with long press flag was received")
	public static final String LONG_TEMPERATURE_RC = "LONG_TEMPERATURE_RC";

	@ParameterDocumentation (text = "Configuration Value for the delta temperature for specific control mode of remote controls and a command without long press flag was received")
	public static final String SHORT_DELTA_TEMPERATURE = "SHORT_DELTA_TEMPERATURE";

	/**
	 * LONG_DELTA_TEMPERATURE closes the list. A link parameter added here keeps the pairing rule
	 * only when it comes with both a SHORT_ and a LONG_ key.
	 */
	@ParameterDocumentation (text = "Configuration Value for the delta temperature for specific control mode of remote controls and a command with long press flag was received")
	public static final String LONG_DELTA_TEMPERATURE = "LONG_DELTA_TEMPERATURE";
}
