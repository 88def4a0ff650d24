package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.INumberTypeConverter;

/**
 * Like DoubleToInteger, but the raw value is a two's-complement number of the given bit width:
 * round(value * factor + offset) is cut to its low <code>bits</code> bits and written as 4
 * big-endian bytes; on the way back the low <code>bits</code> bits are sign-extended. With
 * factor 2 and 5 bits, -1.5 is stored as 0x1D and read back as -1.5.
 */
public class DoubleToSignedInteger implements INumberTypeConverter {

	private final double factor;
	private final double offset;
	private final int bits;

	public DoubleToSignedInteger(final double factor, final double offset, final int bits) {
		if (factor == 0.0) {
			throw new IllegalArgumentException("factor must not be 0");
		}
		if (bits < 2 || bits > 32) {
			throw new IllegalArgumentException("bits must be 2..32: " + bits);
		}
		this.factor = factor;
		this.offset = offset;
		this.bits = bits;
	}

	private long mask() {
		return (1L << this.bits) - 1;
	}

	@Override
	public byte[] convertLogicalToPhysical(final Object logicalValue) throws ConversionException {
		try {
			final double d = BigEndian.number(logicalValue).doubleValue() * this.factor + this.offset;
			return BigEndian.toFourBytes(BigEndian.round(d) & mask());
		} catch (final Exception e) {
			throw new ConversionException(DoubleToSignedInteger.class, true, e);
		}
	}

	@Override
	public Object convertPhysicalToLogical(final byte[] physicalValue) throws ConversionException {
		try {
			long raw = BigEndian.toUnsigned(physicalValue) & mask();
			if ((raw & (1L << (this.bits - 1))) != 0) {
				raw |= ~mask();
			}
			return (raw - this.offset) / this.factor;
		} catch (final Exception e) {
			throw new ConversionException(DoubleToSignedInteger.class, false, e);
		}
	}

	@Override
	public double getStepGranularity() {
		return 1.0 / this.factor;
	}

}
