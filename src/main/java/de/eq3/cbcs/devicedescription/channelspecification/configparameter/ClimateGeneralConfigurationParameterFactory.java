/*
 * Creates the readable and writable temperature configuration parameters used by climate channels.
 * Each takes one whole byte at the given list and index, uses DoubleToInteger with factor 2.0 and
 * offset 0.0, and carries the unit °C.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;

/**
 * Builds configuration parameters shared by climate control channels.
 */
public class ClimateGeneralConfigurationParameterFactory {

	/** a readable and writable temperature in 0.5 degree steps, stored as one byte (value * 2) */
	public static ConfigurationParameter createTemperature(String name, Double defaultValue, double minValue,
			double maxValue, int listNumber, int indexByte) throws NoSuchTypeConverterException {
		// Index bit 0 with length 1.0 gives an area of exactly one byte. Because the type is
		// FLOAT, the bounds are held as Double, and a null default stays null.
		final ConfigurationParameter parameter = new ConfigurationParameter(name, LogicalType.FLOAT,
				PhysicalType.INTEGER, new IOOperations((byte) (IOOperations.READ | IOOperations.WRITE)), new DoubleToInteger(2.0, 0.0), listNumber, indexByte, 0,
				1, 0, defaultValue, minValue, maxValue);
		parameter.setUnit("\u00b0C");
		return parameter;
	}
}
