package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Thrown when a converter cannot turn a value into the other form.
 */
public class ConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConversionException(Class<?> converterClass, boolean logicalToPhysical, Throwable cause) {
		super(converterClass.getSimpleName() + " failed to convert "
				+ (logicalToPhysical ? "logical to physical" : "physical to logical")
				+ (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
	}

}
