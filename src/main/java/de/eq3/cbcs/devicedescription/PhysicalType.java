package de.eq3.cbcs.devicedescription;

/**
 * How a parameter is held on the device. NONE marks parameters that have no bytes in the device's
 * state or configuration (e.g. key presses, which only occur as events).
 */
public enum PhysicalType {
	INTEGER,
	STRING,
	NONE;
}
