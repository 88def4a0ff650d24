package de.eq3.cbcs.server.core.vertx.dto.fwloader;

/**
 * Commands of the firmware update loader.
 */
public enum FirmwareLoaderCommandType {
	/**
	 * Read the firmware folder again and mark the devices that can be updated.
	 */
	FIRMWARE_UPDATE_COMMAND_LOAD_ALL;
}
