/*
 * Maps numeric channel type codes to named constants and back; each constant keeps its code, and
 * fromValue turns a raw code into a constant by checking every constant in turn.
 */
package de.eq3.cbcs.devicedescription;

public enum ChannelType {
	MAINTENANCE( 0x00 ),
	MAINTENANCE_BAT_BL( 0x01 ),
	MAINTENANCE_BAT_EL( 0x02 ),
	MAINTENANCE_BAT_CL( 0x3 ),
	SHUTTER_CONTACT_TRANSCEIVER( 0x4 ),
	HEATING_CLIMATECONTROL_RECEIVER( 0x5 ),
	HEATING_CLIMATECONTROL_TRANSCEIVER( 0x6 ),
	HEATING_SHUTTER_CONTACT_RECEIVER( 0x7 ),
	HEATING_CLIMATECONTROL_CL_RECEIVER( 0x8 ),
	HEATING_KEY_RECEIVER( 0x9 ),
	KEY_TRANSCEIVER( 0xA ),
	HEATING_ROOM_TH_TRANSCEIVER( 0xB ),
	HEATING_ROOM_TH_RECEIVER( 0xC ),
	ACCESSPOINT_GENERIC_RECEIVER( 0xD ),
	SWITCH_VIRTUAL_RECEIVER( 0xE ),
	SWITCH_TRANSMITTER( 0xF ),
	HEATING_CLIMATECONTROL_CL_TRANSMITTER( 0x10 ),
	MAINTENANCE_SD( 0x11 ),
	SMOKE_DETECTOR( 0x12 ),
	ENERGIE_METER_TRANSMITTER( 0x13 ),
	COND_SWITCH_TRANSMITTER( 0x14 ),
	HEATING_CLIMATECONTROL_SWITCH_TRANSMITTER( 0x15 ),
	MOTIONDETECTOR_TRANSCEIVER( 0x16 ),
	INVALID_CHANNEL_TYPE( 0xFFFF );

	private int value;

	private ChannelType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Checks each constant in declaration order. An unknown code such as 0x17 falls through to
	 * INVALID_CHANNEL_TYPE rather than giving null or an exception, so callers cannot tell 0xFFFF
	 * from an unknown code by the result alone.
	 */
	public static ChannelType fromValue(int value ) {
		for (ChannelType type : values()) {
			if (type.getValue() == value) {
				return type;
			}
		}
		return INVALID_CHANNEL_TYPE;
	}
}
