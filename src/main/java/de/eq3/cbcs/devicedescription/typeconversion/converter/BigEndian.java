package de.eq3.cbcs.devicedescription.typeconversion.converter;

/**
 * Big-endian helpers shared by the converters of this package.
 */
final class BigEndian {

	private BigEndian() {
	}

	static byte[] toFourBytes(long value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/** any number of bytes (at least one) as unsigned number; only the low 64 bits are kept */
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

	/** rounds half away from zero */
	static long round(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException("not a finite number: " + value);
		}
		return value >= 0.0 ? (long) (value + 0.5) : -(long) (-value + 0.5);
	}

	static Number number(Object logicalValue) {
		if (!(logicalValue instanceof Number)) {
			throw new IllegalArgumentException("not a number: " + logicalValue);
		}
		return (Number) logicalValue;
	}
}
