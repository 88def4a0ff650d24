package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Thrown when a parameter is built without a converter and none is known for its logical type.
 */
public class NoSuchTypeConverterException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchTypeConverterException(String message) {
		super(message);
	}

}
