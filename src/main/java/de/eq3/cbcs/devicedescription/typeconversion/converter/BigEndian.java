package de.eq3.cbcs.devicedescription.typeconversion.converter;

/**
 * Big-endian helpers shared by the converters of this package.
 */
final class BigEndian {

	private BigEndian() {
	}

	/**
	 * @return the value as 4 bytes, most significant first
	 */
	static byte[] toFourBytes(long value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/**
	 * Reads any number of bytes as an unsigned big-endian number. Only the low 64 bits are kept.
	 *
	 * @throws IllegalArgumentException if the array is null or empty
	 */
	static long toUnsigned(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			throw new IllegalArgumentException("no physical bytes");
		}
		long value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * Rounds half away from zero, so 2.5 gives 3 and -2.5 gives -3.
	 */
	static long round(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException("not a finite number: " + value);
		}
		return value >= 0.0 ? (long) (value + 0.5) : -(long) (-value + 0.5);
	}

	/**
	 * @throws IllegalArgumentException if the value is null or not a Number
	 */
	static Number number(Object logicalValue) {
		if (!(logicalValue instanceof Number)) {
			throw new IllegalArgumentException("not a number: " + logicalValue);
		}
		return (Number) logicalValue;
	}
}
