package de.eq3.cbcs.protocol.hmip.networkmanagement;

import java.io.Serializable;

/**
 * How a device listens to the air, as sent in its inclusion request: bit 0 set = permanent
 * listener, bit 1 set = sends cyclic info frames.
 */
public final class ListenerMode implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int PERMANENT_LISTENER = 0x01;
	private static final int CYCLIC_INFO_SENDER = 0x02;

	private final byte value;

	public ListenerMode(byte value) {
		this.value = value;
	}

	public static ListenerMode fromValue(byte value) {
		return new ListenerMode(value);
	}

	public byte getValue() {
		return value;
	}

	public boolean isPermanentListener() {
		return (value & PERMANENT_LISTENER) != 0;
	}

	/** True if the device hears the air only for a short time after it has transmitted. */
	public boolean isNonPermanentListener() {
		return !isPermanentListener();
	}

	/** True if the device sends cyclic info frames, so it can be missed when they stop. */
	public boolean isCyclicListener() {
		return (value & CYCLIC_INFO_SENDER) != 0;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ListenerMode && ((ListenerMode) other).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return "ListenerMode(0x" + Integer.toHexString(value & 0xFF) + ")";
	}
}
