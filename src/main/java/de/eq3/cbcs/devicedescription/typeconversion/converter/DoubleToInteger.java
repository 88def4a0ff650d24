package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.INumberTypeConverter;

/**
 * Scales a number to an unsigned integer: raw = round(value * factor + offset), written as 4
 * big-endian bytes. Back, raw bytes of any length give the Double (raw - offset) / factor. With
 * factor 10, 2.2 is stored as 22.
 */
public class DoubleToInteger implements INumberTypeConverter {

	private final double factor;
	private final double offset;

	public DoubleToInteger(final double factor, final double offset) {
		if (factor == 0.0) {
			throw new IllegalArgumentException("factor must not be 0");
		}
		this.factor = factor;
		this.offset = offset;
	}

	@Override
	public byte[] convertLogicalToPhysical(final Object logicalValue) throws ConversionException {
		try {
			final double d = BigEndian.number(logicalValue).doubleValue() * this.factor + this.offset;
			return BigEndian.toFourBytes(BigEndian.round(d));
		} catch (final Exception e) {
			throw new ConversionException(DoubleToInteger.class, true, e);
		}
	}

	@Override
	public Object convertPhysicalToLogical(final byte[] physicalValue) throws ConversionException {
		try {
			final long raw = BigEndian.toUnsigned(physicalValue);
			return (raw - this.offset) / this.factor;
		} catch (final Exception e) {
			throw new ConversionException(DoubleToInteger.class, false, e);
		}
	}

	@Override
	public double getStepGranularity() {
		return 1.0 / this.factor;
	}

}
