package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

/**
 * A parameter held in a device's configuration memory: parameter list <code>listNumber</code>,
 * starting at byte <code>indexByte</code>, <code>lengthByte * 8 + lengthBit</code> bits long.
 * <p>
 * <b>Layout.</b> The parameter's <i>area</i> is the bytes indexByte, indexByte + 1, … (area index
 * 0 is indexByte); its size is {@link #getAreaLength()}, computed as DynamicConfigurationSucker
 * does. The area is read as one unsigned big-endian number (area[0] most significant, as all
 * numbers in this project), and the value occupies the bits <code>indexBit</code> up to
 * <code>indexBit + bits - 1</code> of that number, counted from its least significant bit. For a
 * parameter within one byte this is simply bit indexBit upward (EVENT_DELAY_UNIT: bits 6 and 7 of
 * byte 1); byte-aligned multi-byte values are stored most significant byte first. A field that
 * crosses a byte boundary has its low bits in the last area byte, starting at bit indexBit there.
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

	/**
	 * @return the number of bytes from indexByte on that hold this parameter (see the class
	 *         comment)
	 */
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
	 * Extracts the value from the parameter's area.
	 *
	 * @param raw the area, index 0 = indexByte; missing bytes count as 0, extra bytes are ignored
	 * @return the value's bits moved down to bit 0, big-endian, ceil(bits / 8) bytes (at least 1)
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
	 * The inverse of {@link #shiftPhysicalToLogical(byte[])}: keeps the low bits of a converter
	 * result and places them into the area. Bits of the area outside this parameter are 0, so
	 * parameters sharing a byte are combined by OR.
	 *
	 * @param value converter output, big-endian, any length
	 * @return the area, {@link #getAreaLength()} bytes, index 0 = indexByte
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
