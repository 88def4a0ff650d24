package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Thrown when a converter cannot turn a value into the other form, e.g. a wrong logical type, an
 * unknown enum name or an empty byte array.
 */
public class ConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param converterClass the converter that failed
	 * @param logicalToPhysical <code>true</code> if the logical value was being converted to bytes
	 * @param cause what went wrong
	 */
	public ConversionException(Class<?> converterClass, boolean logicalToPhysical, Throwable cause) {
		super(converterClass.getSimpleName() + " failed to convert "
				+ (logicalToPhysical ? "logical to physical" : "physical to logical")
				+ (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
	}

}
