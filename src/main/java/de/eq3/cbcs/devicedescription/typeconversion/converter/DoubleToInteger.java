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
	/** 0 for unsigned, else the bit width of a two's-complement raw value */
	private final int bits;

	public DoubleToInteger(final double factor, final double offset) {
		this(factor, offset, 0);
	}

	DoubleToInteger(final double factor, final double offset, final int bits) {
		if (factor == 0.0 || bits == 1 || bits < 0 || bits > 32) {
			throw new IllegalArgumentException("bad factor " + factor + " or bits " + bits);
		}
		this.factor = factor;
		this.offset = offset;
		this.bits = bits;
	}

	@Override
	public byte[] convertLogicalToPhysical(final Object logicalValue) throws ConversionException {
		try {
			final double d = BigEndian.number(logicalValue).doubleValue() * factor + offset;
			// the mask keeps the low bits, all for bits 0 (shifts count modulo 64)
			return BigEndian.toFourBytes(BigEndian.round(d) & (-1L >>> (64 - bits)));
		} catch (final Exception e) {
			throw new ConversionException(getClass(), true, e);
		}
	}

	@Override
	public Object convertPhysicalToLogical(final byte[] physicalValue) throws ConversionException {
		try {
			// sign-extends the low bits, nothing for bits 0
			final long raw = BigEndian.toUnsigned(physicalValue) << (64 - bits) >> (64 - bits);
			return (raw - offset) / factor;
		} catch (final Exception e) {
			throw new ConversionException(getClass(), false, e);
		}
	}

	@Override
	public double getStepGranularity() {
		return 1.0 / factor;
	}
}
