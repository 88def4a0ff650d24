package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.INumberTypeConverter;

/**
 * Passes an integer through unscaled: a Number becomes 4 big-endian bytes (fractions are rounded),
 * and bytes of any length are read as an unsigned big-endian Integer.
 */
public class IntegerToInteger implements INumberTypeConverter {

	@Override
	public byte[] convertLogicalToPhysical(final Object logicalValue) throws ConversionException {
		try {
			final Number n = BigEndian.number(logicalValue);
			final long value = (n instanceof Double || n instanceof Float) ? BigEndian.round(n.doubleValue())
					: n.longValue();
			return BigEndian.toFourBytes(value);
		} catch (final Exception e) {
			throw new ConversionException(IntegerToInteger.class, true, e);
		}
	}

	@Override
	public Object convertPhysicalToLogical(final byte[] physicalValue) throws ConversionException {
		try {
			return (int) BigEndian.toUnsigned(physicalValue);
		} catch (final Exception e) {
			throw new ConversionException(IntegerToInteger.class, false, e);
		}
	}

	@Override
	public double getStepGranularity() {
		return 1.0;
	}

}
