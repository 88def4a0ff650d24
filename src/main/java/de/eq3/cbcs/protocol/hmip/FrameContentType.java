package de.eq3.cbcs.protocol.hmip;

/**
 * Content type of a radio frame, the first byte of its header.
 */
public enum FrameContentType {
	HM_IP_APPLICATION((byte) 0x01),
	HM_IP_NETWORK_MANAGEMENT((byte) 0x02);

	private final byte value;

	private FrameContentType(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}

	public static FrameContentType fromValue(byte value) throws InvalidEnumValueException {
		for (FrameContentType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new InvalidEnumValueException("unknown frame content type " + (value & 0xFF));
	}
}
