package de.eq3.cbcs.protocol.hmip;

/**
 * Thrown when a received frame carries a value that no enumeration or constant set of the
 * protocol knows, e.g. an unknown frame content type or message type.
 */
public class InvalidEnumValueException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidEnumValueException(String message) {
		super(message);
	}
}
