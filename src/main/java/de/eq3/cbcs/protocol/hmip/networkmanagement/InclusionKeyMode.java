package de.eq3.cbcs.protocol.hmip.networkmanagement;

/**
 * Where the network key for a joining device is wrapped: by the key server, or by the
 * coprocessor with the device's local key from a whitelist entry.
 */
public enum InclusionKeyMode {
	VIA_KEY_SERVER(0),
	VIA_DEVICE_LOCAL_KEY(1);

	private final int value;

	private InclusionKeyMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @throws IllegalArgumentException for an unknown value
	 */
	public static InclusionKeyMode fromValue(int value) {
		for (InclusionKeyMode mode : values()) {
			if (mode.value == value) {
				return mode;
			}
		}
		throw new IllegalArgumentException("unknown inclusion key mode " + value);
	}
}
