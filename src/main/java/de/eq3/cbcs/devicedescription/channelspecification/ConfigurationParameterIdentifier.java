/*
 * Collects the string keys of device and channel configuration parameters as constants of one
 * interface, so other code can name a parameter by a field instead of a literal. Every constant's
 * value is spelled exactly like its field name. All but one carry a @ParameterDocumentation
 * annotation whose text describes the parameter, its unit or its range. The interface declares no
 * methods and holds no state; it is only read. Because the fields are compile-time String
 * constants, their values are copied into each class that uses them when that class is compiled,
 * so a changed value takes effect there only after those classes are rebuilt.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * All available Configuration Parameter.
 *
 */
public interface ConfigurationParameterIdentifier
{
	/**
	 * Fields declared in an interface are implicitly public, static and final, so the modifiers
	 * written on each constant add nothing, and a constant written without them behaves the same.
	 * Every value repeats its field name exactly, as LOW_BAT_LIMIT holds "LOW_BAT_LIMIT", so field
	 * and string are always spelled alike.
	 */
	@ParameterDocumentation(text = "Configuration Value for low battery limit")
	public static final String LOW_BAT_LIMIT = "LOW_BAT_LIMIT";

	@ParameterDocumentation(text = "Configuration Value for Enable / Disable automatic switch of daylight saving time")
	public static final String DAYLIGHT_SAVINGS_TIME = "DAYLIGHT_SAVINGS_TIME";

	@ParameterDocumentation(text = "Configuration Value for Enable / Disable the routing")
	public static final String ENABLE_ROUTING = "ENABLE_ROUTING";

	@ParameterDocumentation(text = "Configuration value for disabling the local reset of the device")
	public static final String LOCAL_RESET_DISABLED = "LOCAL_RESET_DISABLED";

	@ParameterDocumentation(text = "Configuration Value for duty cycle limit")
	public static final String DUTYCYCLE_LIMIT = "DUTYCYCLE_LIMIT";

	/**
	 * The next three counts refine this flag in layers, as their texts state. CYCLIC_INFO_MSG_DIS
	 * skips messages at a first level, and CYCLIC_INFO_MSG_DIS_UNCHANGED skips further ones only
	 * while the status stays the same. CYCLIC_INFO_MSG_OVERDUE_THRESHOLD counts how many overdue
	 * messages are allowed before an UNREACH event fires.
	 */
	@ParameterDocumentation(text = "Enable/disable info messages for a device.")
	public static final String CYCLIC_INFO_MSG = "CYCLIC_INFO_MSG";

	@ParameterDocumentation(text = "Number of cyclic info messages skipped by a device. (First level filter.)")
	public static final String CYCLIC_INFO_MSG_DIS = "CYCLIC_INFO_MSG_DIS";

	@ParameterDocumentation(text = "Number of cyclic info messages skipped by a device if status is unchanged. (Second level filter.)")
	public static final String CYCLIC_INFO_MSG_DIS_UNCHANGED = "CYCLIC_INFO_MSG_DIS_UNCHANGED";
	
	@ParameterDocumentation(text = "Number of allowed overdue cyclic info messages until firing a UNREACH event. (crRFD internal)")
	public static final String CYCLIC_INFO_MSG_OVERDUE_THRESHOLD = "CYCLIC_INFO_MSG_OVERDUE_THRESHOLD";

	/**
	 * Per its text the timeout is counted in seconds, so a stored 10 means ten seconds.
	 */
	@ParameterDocumentation(text = "Configuration Value for the application response timeout in seconds")
	public static final String ARR_TIMEOUT = "ARR_TIMEOUT";

	@ParameterDocumentation(text = "Configuration Value for activation state of the child lock")
	public static final String CHILDLOCK = "CHILDLOCK";

	@ParameterDocumentation(text = "Configuration Value for activation state of the global button lock")
	public static final String GLOBAL_BUTTON_LOCK = "GLOBAL_BUTTON_LOCK";

	/**
	 * Both UTC offsets count minutes, not hours: 60 stands for one hour and 90 for an hour and a
	 * half. UTC_DST_OFFSET is also measured from UTC rather than from UTC_OFFSET.
	 */
	@ParameterDocumentation(text = "Configuration value for time offset in minutes to UTC of the device")
	public static final String UTC_OFFSET = "UTC_OFFSET";

	@ParameterDocumentation(text = "Configuration value for time offset in minutes for daylight saving time to UTC of the device")
	public static final String UTC_DST_OFFSET = "UTC_DST_OFFSET";

	/**
	 * The eight DST_ keys form four end/start pairs, each listing the end key first: week of
	 * month, month, day of week and time of day. Together they describe both switch-over moments,
	 * which DAYLIGHT_SAVINGS_TIME enables or disables as a whole.
	 */
	@ParameterDocumentation(text = "Configuration value for the week in the month for changing from DST to normal time")
	public static final String DST_END_WEEK_OF_MONTH = "DST_END_WEEK_OF_MONTH";

	@ParameterDocumentation(text = "Configuration value for the week in the month for changing from normal time to DST")
	public static final String DST_START_WEEK_OF_MONTH = "DST_START_WEEK_OF_MONTH";

	@ParameterDocumentation(text = "Configuration value for the month for changing from DST to normal time")
	public static final String DST_END_MONTH = "DST_END_MONTH";

	@ParameterDocumentation(text = "Configuration value for the month for changing from normal time to DST")
	public static final String DST_START_MONTH = "DST_START_MONTH";

	@ParameterDocumentation(text = "Configuration value for the day in the week for changing from DST to normal time")
	public static final String DST_END_DAY_OF_WEEK = "DST_END_DAY_OF_WEEK";

	@ParameterDocumentation(text = "Configuration value for the day in the week for changing from normal time to DST")
	public static final String DST_START_DAY_OF_WEEK = "DST_START_DAY_OF_WEEK";

	@ParameterDocumentation(text = "Configuration value for the time of the day for changing from DST to normal time")
	public static final String DST_END_TIME = "DST_END_TIME";

	@ParameterDocumentation(text = "Configuration value for the time of the day for changing from normal time to DST")
	public static final String DST_START_TIME = "DST_START_TIME";

	/**
	 * A delay here is named by two keys, a unit and a value. The same unit/value split recurs for
	 * TX_MINDELAY, POWERUP_ONDELAY, POWERUP_ONTIME and EVENT_RANDOMTIME, so each of those times
	 * also takes two keys rather than one.
	 */
	@ParameterDocumentation(text = "Configuration Value for event delay unit of a status info")
	public static final String EVENT_DELAY_UNIT = "EVENT_DELAY_UNIT";

	@ParameterDocumentation(text = "Configuration Value for event delay value of a status info")
	public static final String EVENT_DELAY_VALUE = "EVENT_DELAY_VALUE";

	/**
	 * Four keys, one for each position from A to D.
	 */
	@ParameterDocumentation(text = "Configuration Value for message of Position A")
	public static final String MSG_FOR_POS_A = "MSG_FOR_POS_A";

	@ParameterDocumentation(text = "Configuration Value for message of Position B")
	public static final String MSG_FOR_POS_B = "MSG_FOR_POS_B";

	@ParameterDocumentation(text = "Configuration Value for message of Position C")
	public static final String MSG_FOR_POS_C = "MSG_FOR_POS_C";

	@ParameterDocumentation(text = "Configuration Value for message of Position D")
	public static final String MSG_FOR_POS_D = "MSG_FOR_POS_D";

	@ParameterDocumentation(text = "Temperature unit")
	public static final String CC_TEMP_UNIT = "CC_TEMP_UNIT";

	@ParameterDocumentation(text = "Switch display between actual and set-point temperature")
	public static final String CC_TEMP_DISPLAY = "CC_TEMP_DISPLAY";

	/**
	 * TEMPERATURE_COMFORT through TEMPERATURE_WINDOW_OPEN share the TEMPERATURE_ prefix, but
	 * TEMPERATUREFALL_VALUE and TEMPERATUREFALL_MODUS have no underscore after TEMPERATURE. A
	 * prefix test on "TEMPERATURE_" would therefore miss those two.
	 */
	@ParameterDocumentation(text = "Configuration Value for Comfort Temperature")
	public static final String TEMPERATURE_COMFORT = "TEMPERATURE_COMFORT";

	@ParameterDocumentation(text = "Configuration Value for Lowering Temperature")
	public static final String TEMPERATURE_LOWERING = "TEMPERATURE_LOWERING";

	@ParameterDocumentation(text = "Configuration Value for Minimum Temperature")
	public static final String TEMPERATURE_MINIMUM = "TEMPERATURE_MINIMUM";

	@ParameterDocumentation(text = "Configuration Value for Maximum Temperature")
	public static final String TEMPERATURE_MAXIMUM = "TEMPERATURE_MAXIMUM";

	@ParameterDocumentation(text = "Configuration Value for Temperature Offset")
	public static final String TEMPERATURE_OFFSET = "TEMPERATURE_OFFSET";

	@ParameterDocumentation(text = "Configuration Value for Window Open Temperature")
	public static final String TEMPERATURE_WINDOW_OPEN = "TEMPERATURE_WINDOW_OPEN";

	@ParameterDocumentation(text = "Configuration Value for Temperature Fall detection")
	public static final String TEMPERATUREFALL_VALUE = "TEMPERATUREFALL_VALUE";

	@ParameterDocumentation(text = "Configuration Value for Temperature Fall Modus")
	public static final String TEMPERATUREFALL_MODUS = "TEMPERATUREFALL_MODUS";

	@ParameterDocumentation(text = "Configuration Value for decalcificaton weekday")
	public static final String DECALCIFICATION_WEEKDAY = "DECALCIFICATION_WEEKDAY";

	@ParameterDocumentation(text = "Configuration Value for decalcificaton time")
	public static final String DECALCIFICATION_TIME = "DECALCIFICATION_TIME";

	/**
	 * LONG_PRESS_TIME and DBL_PRESS_TIME are device-level keys. The per-link reactions to long and
	 * short presses are named in LinkConfigurationParameterIdentifier under the LONG_ and SHORT_
	 * prefixes.
	 */
	@ParameterDocumentation(text = "Configuration Value for the long press time")
	public static final String LONG_PRESS_TIME = "LONG_PRESS_TIME";

	@ParameterDocumentation(text = "Configuration Value for the double press time")
	public static final String DBL_PRESS_TIME = "DBL_PRESS_TIME";

	/**
	 * BOOST_TIME_PERIOD and BOOST_POSITION describe one boost: how long it stays active and the
	 * valve position during it.
	 */
	@ParameterDocumentation(text = "Configuration Value for the the time period the boost mode should be active")
	public static final String BOOST_TIME_PERIOD = "BOOST_TIME_PERIOD";

	@ParameterDocumentation(text = "Configuration Value for the valve position in boost state")
	public static final String BOOST_POSITION = "BOOST_POSITION";

	@ParameterDocumentation(text = "Configuration Value for showing the humidity in rotation to the temperature")
	public static final String SHOW_HUMIDITY = "SHOW_HUMIDITY";

	@ParameterDocumentation(text = "Configuration Value for showing the set point temperature instead of the actual temperature")
	public static final String SHOW_SET_TEMPERATURE = "SHOW_SET_TEMPERATURE";

	@ParameterDocumentation(text = "Configuration Value for the immediate action on button operation without back light")
	public static final String BUTTON_RESPONSE_WITHOUT_BACKLIGHT = "BUTTON_RESPONSE_WITHOUT_BACKLIGHT";

	@ParameterDocumentation(text = "Configuration Value for the averaging of the measured values")
	public static final String AVERAGING = "AVERAGING";

	@ParameterDocumentation(text = "Configuration Value for the minimal time unit between status events for the channel")
	public static final String TX_MINDELAY_UNIT = "TX_MINDELAY_UNIT";

	@ParameterDocumentation(text = "Configuration Value for the minimal time value between status events for the channel")
	public static final String TX_MINDELAY_VALUE = "TX_MINDELAY_VALUE";

	/**
	 * The power threshold counts hundredths of a watt, so 150 means the power must change by 1.5 W
	 * before an event is sent.
	 */
	@ParameterDocumentation(text = "Configuration Value for the minimal POWER change for sending event in 0.01W")
	public static final String TX_THRESHOLD_POWER = "TX_THRESHOLD_POWER";

	/**
	 * The energy threshold counts tenths of a watt-hour, so 25 means 2.5 Wh.
	 */
	@ParameterDocumentation(text = "Configuration Value for the minimal ENERGY_COUNTER change for sending event in 0.1Wh")
	public static final String TX_THRESHOLD_ENERGY = "TX_THRESHOLD_ENERGY";

	/**
	 * The eight COND_TX_ keys describe one two-threshold scheme. With COND_TX_THRESHOLD_HI at 80
	 * and COND_TX_THRESHOLD_LO at 20, a value of 85 counts as above, 20 counts as below because
	 * the bounds are inclusive, and 50 is neither. COND_TX_RISING covers a move from at most 20 to
	 * at least 80, and COND_TX_FALLING covers the reverse. COND_TX_DECISION_ABOVE and
	 * COND_TX_DECISION_BELOW give the value transmitted on each side.
	 */
	@ParameterDocumentation(text = "Configuration Value for the flag if cyclic transmission is active if the value is above or equals high threshold")
	public static final String COND_TX_CYCLIC_ABOVE = "COND_TX_CYCLIC_ABOVE";

	@ParameterDocumentation(text = "Configuration Value for the flag if cyclic transmission is active if the value is below or equals low threshold")
	public static final String COND_TX_CYCLIC_BELOW = "COND_TX_CYCLIC_BELOW";

	@ParameterDocumentation(text = "Configuration Value for the flag if transmission on rising is active if the value was below or equals low threshold and is now above or equals high threshold")
	public static final String COND_TX_RISING = "COND_TX_RISING";

	@ParameterDocumentation(text = "Configuration Value for the flag if transmission on rising is active if the value was above or equals high threshold and is now below or equals low threshold")
	public static final String COND_TX_FALLING = "COND_TX_FALLING";

	@ParameterDocumentation(text = "Configuration Value for the decision value that is transmitted if the value is above or equals the high threshold")
	public static final String COND_TX_DECISION_ABOVE = "COND_TX_DECISION_ABOVE";

	@ParameterDocumentation(text = "Configuration Value for the decision value that is transmitted if the value is below or equals low threshold")
	public static final String COND_TX_DECISION_BELOW = "COND_TX_DECISION_BELOW";

	@ParameterDocumentation(text = "Configuration Value for the value of the high threshold")
	public static final String COND_TX_THRESHOLD_HI = "COND_TX_THRESHOLD_HI";

	@ParameterDocumentation(text = "Configuration Value for the value of the low threshold")
	public static final String COND_TX_THRESHOLD_LO = "COND_TX_THRESHOLD_LO";

	/**
	 * The POWERUP_ keys describe the channel's behaviour at power up: an on-delay and an
	 * on-duration, each given as unit plus value, followed by a jump target.
	 */
	@ParameterDocumentation(text = "Configuration Value for the on-delay unit for power up of the channel")
	public static final String POWERUP_ONDELAY_UNIT = "POWERUP_ONDELAY_UNIT";

	@ParameterDocumentation(text = "Configuration Value for the on-delay value for power up of the channel")
	public static final String POWERUP_ONDELAY_VALUE = "POWERUP_ONDELAY_VALUE";

	@ParameterDocumentation(text = "Configuration Value for the on-duration unit for power up of the channel")
	public static final String POWERUP_ONTIME_UNIT = "POWERUP_ONTIME_UNIT";

	@ParameterDocumentation(text = "Configuration Value for the on-duration value for power up of the channel")
	public static final String POWERUP_ONTIME_VALUE = "POWERUP_ONTIME_VALUE";

	@ParameterDocumentation(text = "Configuration Value for the jump target for power up of the channel")
	public static final String POWERUP_JUMPTARGET = "POWERUP_JUMPTARGET";

	@ParameterDocumentation(text = "Configuration Value for the logic combination of the channel")
	public static final String LOGIC_COMBINATION = "LOGIC_COMBINATION";

	@ParameterDocumentation(text = "Configuration Value for the repeating of telegrams in the application layer")
	public static final String REPEAT_ENABLE = "REPEAT_ENABLE";

	@ParameterDocumentation(text = "Configuration Value for the random delay unit for status events in the application layer")
	public static final String EVENT_RANDOMTIME_UNIT = "EVENT_RANDOMTIME_UNIT";

	@ParameterDocumentation(text = "Configuration Value for the random delay value for status events in the application layer")
	public static final String EVENT_RANDOMTIME_VALUE = "EVENT_RANDOMTIME_VALUE";

	/**
	 * EVENT_FILTER_NUMBER and EVENT_FILTER_PERIOD work as a pair: a motion event counts only when
	 * the given number of sensor signals falls within the period. The period counts steps of 500
	 * ms, so its 0 to 7.5 s range means step counts 0 to 15, and a value of 4 gives a 2 s window.
	 */
	@ParameterDocumentation(text = "This parameter determines how many sensor signals must occur within the filter period (EVENT_FILTER_PERIOD) to recognize a valid motion event.")
	public static final String EVENT_FILTER_NUMBER = "EVENT_FILTER_NUMBER";

	@ParameterDocumentation(text = "This parameter determines the filter period in x * 500 ms, The value range is 0 – 7,5 seconds.")
	public static final String EVENT_FILTER_PERIOD = "EVENT_FILTER_PERIOD";

	/**
	 * The filter keeps the lowest of the last x + 1 readings, so with x = 4 the lowest of five
	 * readings is sent. At one reading about every 6 minutes, those five span roughly 24 minutes.
	 */
	@ParameterDocumentation(text = "This parameter determinate how many brightness values are used for the filter the brightness filter. The transmitted brightness value is the lowest of the last x + 1 measurements. The brightness is measured approximately every 6 minutes.")
	public static final String BRIGHTNESS_FILTER = "BRIGHTNESS_FILTER";

	@ParameterDocumentation(text = "This parameter determinate if a motion event that is captured within the minimal sending interval (MIN_INTERVAL) triggers a conditional switch command with time info to the link partners. It also determinate if a motion event is captured while the motion active timer is running the timer is restarted.")
	public static final String CAPTURE_WITHIN_INTERVAL = "CAPTURE_WITHIN_INTERVAL";

	/**
	 * MIN_INTERVAL sets how long must pass before a new motion event reaches the link partners.
	 * CAPTURE_WITHIN_INTERVAL above decides what happens to motion seen inside that interval.
	 */
	@ParameterDocumentation(text = "This parameter determinate how many time has to expire until a new motion event is reported to the link partners.")
	public static final String MIN_INTERVAL = "MIN_INTERVAL";

	@ParameterDocumentation(text = "This parameter determinate how long the status motion is true after a motion event occurs. When the timer expires the HmIP-SMI will send a Status telegram with motion flag = false.")
	public static final String MOTION_ACTIVE_TIME = "MOTION_ACTIVE_TIME";

	@ParameterDocumentation(text = "This parameter determinate the Operation mode of the HmIP-SMI. Use this parameter carefully in combination with alarm mode.")
	public static final String PIR_OPERATION_MODE = "PIR_OPERATION_MODE";

	/**
	 * The flag is inverted: true turns the LED state display off and false turns it on, so true
	 * must not be treated as enabling the LED.
	 */
	@ParameterDocumentation(text = "This parameter determinate whether the device LED should not visualize the state (true) or if it should visualize the state (false).")
	public static final String LED_DISABLE_CHANNELSTATE = "LED_DISABLE_CHANNELSTATE";
	
	public static final String TEST = "TEST";
	
	
}
