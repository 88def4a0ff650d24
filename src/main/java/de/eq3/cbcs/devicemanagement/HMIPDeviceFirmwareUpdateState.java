package de.eq3.cbcs.devicemanagement;

/**
 * Firmware update state of a device; the value is what persistence stores.
 */
public enum HMIPDeviceFirmwareUpdateState {
	UP_TO_DATE(0),
	READY_FOR_UPDATE(1),
	DO_UPDATE_PENDING(2),
	TRANSFERRING_UPDATE(3),
	PERFORMING_UPDATE(4);

	private final int value;

	private HMIPDeviceFirmwareUpdateState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Unknown values give UP_TO_DATE.
	 */
	public static HMIPDeviceFirmwareUpdateState fromValue(int value) {
		for (HMIPDeviceFirmwareUpdateState state : values()) {
			if (state.value == value) {
				return state;
			}
		}
		return UP_TO_DATE;
	}
}
