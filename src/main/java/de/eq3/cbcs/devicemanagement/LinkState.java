package de.eq3.cbcs.devicemanagement;

/**
 * Where a link partner stands between being asked for and being established on the device.
 */
public enum LinkState {
	TO_BE_ADDED,
	TO_BE_ADDED_AND_CONFIGURED,
	TO_BE_CONFIGURED,
	TO_BE_REMOVED,
	ESTABLISHED;
}
