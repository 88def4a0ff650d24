/*
 * Defines the byte codes of network-management message types and the check the frame parser uses
 * to accept them.
 */
package de.eq3.cbcs.protocol.hmip;

/**
 * Message types of {@link FrameContentType#HM_IP_NETWORK_MANAGEMENT} frames (stubs/README.md).
 */
public final class NetworkManagementMessageType {

	public static final byte INCLUSION_REQUEST = 0x01;
	public static final byte INCLUSION_KEY = 0x02;
	public static final byte INCLUSION_ACK = 0x03;
	public static final byte EXCLUSION = 0x04;
	public static final byte DEVICE_INFO = 0x06;

	private NetworkManagementMessageType() {
	}

	static boolean isKnown(byte type) {
		// Only 0x01–0x04 and 0x06 pass, so 0x05 is rejected as unknown.
		return (type >= INCLUSION_REQUEST && type <= EXCLUSION) || type == DEVICE_INFO;
	}
}
