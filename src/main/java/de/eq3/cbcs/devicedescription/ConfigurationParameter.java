package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

/**
 * A parameter in a device's configuration memory: list <code>listNumber</code>, from byte
 * <code>indexByte</code>, <code>lengthByte * 8 + lengthBit</code> bits long. Its <i>area</i>, the
 * {@link #getAreaLength()} bytes from indexByte on, is read as one unsigned big-endian number, in
 * which the value takes the bits from <code>indexBit</code> upward (bit 0 the least significant).
 */
public class ConfigurationParameter extends AbstractParameter {

	private final int listNumber;
	private final int indexByte;
	private final int indexBit;
	private final int lengthByte;
	private final int lengthBit;

	public ConfigurationParameter(String name, LogicalType logicalType, PhysicalType physicalType,
			IOOperations ioOperations, ITypeConverter typeConverter, int listNumber, int indexByte, int indexBit,
			int lengthByte, int lengthBit, Object defaultValue, Object minValue, Object maxValue)
			throws NoSuchTypeConverterException {
		super(name, logicalType, physicalType, ioOperations, typeConverter, defaultValue, minValue, maxValue);
		this.listNumber = listNumber;
		this.indexByte = indexByte;
		this.indexBit = indexBit;
		this.lengthByte = lengthByte;
		this.lengthBit = lengthBit;
		if (indexByte < 0 || indexBit < 0 || indexBit > 7 || lengthByte < 0 || lengthBit < 0 || getBitLength() == 0
				|| getAreaLength() * 8 < indexBit + getBitLength()) {
			throw new IllegalArgumentException("Bad memory layout for " + name + ": index " + indexByte + "."
					+ indexBit + ", length " + lengthByte + "." + lengthBit);
		}
	}

	public int getListNumber() {
		return listNumber;
	}

	public int getIndexByte() {
		return indexByte;
	}

	public int getIndexBit() {
		return indexBit;
	}

	public int getLengthByte() {
		return lengthByte;
	}

	public int getLengthBit() {
		return lengthBit;
	}

	private int getBitLength() {
		return lengthByte * 8 + lengthBit;
	}

	/** the number of bytes from indexByte on that hold this parameter */
	public int getAreaLength() {
		int numberOfBytes = lengthByte;
		if (lengthBit != 0 || indexBit != 0) {
			numberOfBytes++;
		}
		if (lengthBit + indexBit > 8) {
			numberOfBytes++;
		}
		return numberOfBytes;
	}

	/**
	 * The value's bits from the area (index 0 = indexByte; missing bytes count as 0), moved down to
	 * bit 0, big-endian, ceil(bits / 8) bytes (at least 1).
	 */
	public byte[] shiftPhysicalToLogical(byte[] raw) {
		final int bits = getBitLength();
		final int areaLength = getAreaLength();
		final byte[] value = new byte[Math.max(1, (bits + 7) / 8)];
		for (int k = 0; k < bits; k++) {
			final int position = indexBit + k;
			final int areaIndex = areaLength - 1 - position / 8;
			if (raw != null && areaIndex < raw.length && (raw[areaIndex] & (1 << (position % 8))) != 0) {
				value[value.length - 1 - k / 8] |= (byte) (1 << (k % 8));
			}
		}
		return value;
	}

	/**
	 * The inverse of {@link #shiftPhysicalToLogical(byte[])}: the area with the low bits of the
	 * value in place and all other bits 0, so parameters sharing a byte are combined by OR.
	 */
	public byte[] shiftLogicalToPhysical(byte[] value) {
		final int bits = getBitLength();
		final byte[] area = new byte[getAreaLength()];
		for (int k = 0; k < bits && value != null; k++) {
			final int valueIndex = value.length - 1 - k / 8;
			if (valueIndex >= 0 && (value[valueIndex] & (1 << (k % 8))) != 0) {
				final int position = indexBit + k;
				area[area.length - 1 - position / 8] |= (byte) (1 << (position % 8));
			}
		}
		return area;
	}

	@Override
	public String toString() {
		return super.toString() + " @list " + listNumber + " index " + indexByte + "." + indexBit + " length "
				+ lengthByte + "." + lengthBit;
	}
}
