package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a request names an access point that is not known.
 */
public class AccessPointNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessPointNotFoundException(String message) {
		super(message);
	}
}
