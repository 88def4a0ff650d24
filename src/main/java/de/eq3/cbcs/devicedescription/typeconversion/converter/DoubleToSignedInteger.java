package de.eq3.cbcs.devicedescription.typeconversion.converter;

/**
 * Like DoubleToInteger, but the raw value is a two's-complement number of the given bit width
 * (with factor 2 and 5 bits, -1.5 is stored as 0x1D).
 */
public class DoubleToSignedInteger extends DoubleToInteger {

	public DoubleToSignedInteger(final double factor, final double offset, final int bits) {
		super(factor, offset, bits);
	}
}
