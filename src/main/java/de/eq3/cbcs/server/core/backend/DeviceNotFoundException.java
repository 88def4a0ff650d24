package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a request names a device that is not known.
 */
public class DeviceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceNotFoundException(String message) {
		super(message);
	}
}
