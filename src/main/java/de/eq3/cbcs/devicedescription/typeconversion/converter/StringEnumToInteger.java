package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * Maps enum names to their position: a name (or a Number taken as the position) becomes the index
 * as 4 big-endian bytes, and raw bytes become the name at that index.
 */
public class StringEnumToInteger implements ITypeConverter {

	private final String[] enumStrings;

	public StringEnumToInteger(final String[] enumStrings) {
		this.enumStrings = enumStrings.clone();
	}

	/** a copy of the names, in index order */
	public String[] getEnumStrings() {
		return this.enumStrings.clone();
	}

	@Override
	public byte[] convertLogicalToPhysical(final Object logicalValue) throws ConversionException {
		try {
			return BigEndian.toFourBytes(indexOf(logicalValue));
		} catch (final Exception e) {
			throw new ConversionException(StringEnumToInteger.class, true, e);
		}
	}

	private int indexOf(final Object logicalValue) {
		if (logicalValue instanceof Number) {
			final long index = ((Number) logicalValue).longValue();
			if (index < 0 || index >= this.enumStrings.length
					|| index != ((Number) logicalValue).doubleValue()) {
				throw new IllegalArgumentException("no enum value at index " + logicalValue);
			}
			return (int) index;
		}
		if (logicalValue instanceof String) {
			for (int i = 0; i < this.enumStrings.length; i++) {
				if (this.enumStrings[i].equals(logicalValue)) {
					return i;
				}
			}
		}
		throw new IllegalArgumentException("unknown enum value " + logicalValue);
	}

	@Override
	public Object convertPhysicalToLogical(final byte[] physicalValue) throws ConversionException {
		try {
			final long index = BigEndian.toUnsigned(physicalValue);
			return this.enumStrings[(int) index];
		} catch (final Exception e) {
			throw new ConversionException(StringEnumToInteger.class, false, e);
		}
	}

}
