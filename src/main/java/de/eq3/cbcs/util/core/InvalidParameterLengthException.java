package de.eq3.cbcs.util.core;

/**
 * Thrown when received data is shorter (or longer) than its format requires.
 */
public class InvalidParameterLengthException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidParameterLengthException(String message) {
		super(message);
	}
}
