package de.eq3.cbcs.protocol.hmip.application.configuration;

/**
 * One byte of a device's configuration memory: its index in the parameter list and its value.
 */
public class ConfigurationData {

	private final int index;
	private final byte value;

	public ConfigurationData(int index, byte value) {
		this.index = index;
		this.value = value;
	}

	/** Index 0..255 in the parameter list. */
	public int getIndex() {
		return index;
	}

	public byte getValue() {
		return value;
	}

	@Override
	public String toString() {
		return index + "=" + (value & 0xFF);
	}
}
