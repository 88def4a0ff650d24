package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Converts a parameter value between its logical form (Boolean, Integer, Double, String) and the
 * physical bytes a device stores or sends. Physical values are big-endian.
 */
public interface ITypeConverter {

	byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException;

	Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException;

}
