package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;

/**
 * A whitelist entry: the device id, how its key is obtained, and the key when the user gave one.
 */
public class InclusionMetadata {

	private final String id;
	private final InclusionKeyMode keyMode;
	private final byte[] key;

	public InclusionMetadata(String id, InclusionKeyMode keyMode, byte[] key) {
		this.id = id;
		this.keyMode = keyMode;
		this.key = key;
	}

	public String getId() {
		return id;
	}

	public InclusionKeyMode getKeyMode() {
		return keyMode;
	}

	public byte[] getKey() {
		return key;
	}
}
