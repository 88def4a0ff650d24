package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.FrameContentType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.NetworkManagementMessageType;

import java.util.Arrays;

/**
 * The data of an INCLUSION_REQUEST frame: {@code deviceId(12), deviceType(2), manufacturer(2),
 * firmwareVersion(2), listenerMode(1), jdNonce(8), jdMIC(4)}.
 */
public class InclusionRequestFrame {

	/** Length of the data after the message type. */
	public static final int DATA_LENGTH = 31;

	private final byte[] data;

	/**
	 * @throws IllegalArgumentException if the frame is no INCLUSION_REQUEST or too short
	 */
	public InclusionRequestFrame(IHomeMaticIPFrame frame) {
		if (frame.getHeader().getFrameContentType() != FrameContentType.HM_IP_NETWORK_MANAGEMENT
				|| frame.getMessageType() != NetworkManagementMessageType.INCLUSION_REQUEST) {
			throw new IllegalArgumentException("not an INCLUSION_REQUEST frame");
		}
		data = frame.getPayload();
		if (data.length < DATA_LENGTH) {
			throw new IllegalArgumentException("INCLUSION_REQUEST with " + data.length + " data bytes");
		}
	}

	/** The device's SGTIN, 12 bytes. */
	public byte[] getDeviceId() {
		return Arrays.copyOfRange(data, 0, 12);
	}

	public int getDeviceType() {
		return number(12);
	}

	public int getManufacturerCode() {
		return number(14);
	}

	public int getFirmwareVersion() {
		return number(16);
	}

	public ListenerMode getListenerMode() {
		return ListenerMode.fromValue(data[18]);
	}

	/** The joining device's nonce, 8 bytes. */
	public byte[] getNonce() {
		return Arrays.copyOfRange(data, 19, 27);
	}

	/** The joining device's MIC, 4 bytes. */
	public byte[] getMic() {
		return Arrays.copyOfRange(data, 27, 31);
	}

	private int number(int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}
}
