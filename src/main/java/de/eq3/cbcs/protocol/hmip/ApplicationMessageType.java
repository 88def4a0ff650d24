/*
 * Defines the byte codes of application message types and the check the frame parser uses to
 * accept a received message type.
 */
package de.eq3.cbcs.protocol.hmip;

/**
 * Message types of {@link FrameContentType#HM_IP_APPLICATION} frames (stubs/README.md).
 */
public final class ApplicationMessageType {

	public static final byte ACK = 0x01;
	public static final byte NAK = 0x02;
	public static final byte SET_VALUE = 0x10;
	public static final byte STATUS = 0x11;
	public static final byte GET_STATUS = 0x12;
	public static final byte STATUS_EVENT = 0x13;
	public static final byte CENTRAL_COMMAND = 0x14;
	public static final byte CONFIG_WRITE = 0x20;
	public static final byte CONFIG_READ = 0x21;
	public static final byte CONFIG_DATA = 0x22;
	public static final byte LINK_ADD = 0x30;
	public static final byte LINK_REMOVE = 0x31;
	public static final byte LINK_CONFIG_WRITE = 0x32;
	public static final byte LINK_CONFIG_READ = 0x33;
	public static final byte LINK_CONFIG_DATA = 0x34;
	public static final byte LINKS_READ = 0x35;
	public static final byte LINKS_DATA = 0x36;
	public static final byte FW_BLOCK = 0x40;
	public static final byte FW_FINISH = 0x41;

	private ApplicationMessageType() {
	}

	/**
	 * Tests ranges rather than each constant, so a code inside a range is known, a code in a gap
	 * between ranges is not (0x03, 0x15 and 0x37 are rejected), and FW_BLOCK and FW_FINISH match
	 * alone. A new constant must also be added here. Bytes 0x80–0xFF are negative in Java, so they
	 * fall outside every range.
	 */
	static boolean isKnown(byte type) {
		return (type >= ACK && type <= NAK) || (type >= SET_VALUE && type <= CENTRAL_COMMAND)
				|| (type >= CONFIG_WRITE && type <= CONFIG_DATA) || (type >= LINK_ADD && type <= LINKS_DATA)
				|| type == FW_BLOCK || type == FW_FINISH;
	}
}
