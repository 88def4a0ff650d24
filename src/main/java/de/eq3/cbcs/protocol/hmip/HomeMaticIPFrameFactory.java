package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

/**
 * Parses and builds radio frames:
 * {@code contentType(1), counter(1), sender(3), receiver(3), messageType(1), data…} (stubs/README.md).
 */
public final class HomeMaticIPFrameFactory {

	/** Length of the header before the message type. */
	public static final int HEADER_LENGTH = 8;
	public static final int ADDRESS_LENGTH = 3;

	private HomeMaticIPFrameFactory() {
	}

	/**
	 * Parses a radio frame.
	 * 
	 * @throws InvalidEnumValueException for an unknown content type or message type
	 * @throws InvalidParameterLengthException when the frame is shorter than header and message type
	 */
	public static IHomeMaticIPFrame parseFrameData(byte[] radioFrame) throws InvalidEnumValueException, InvalidParameterLengthException {
		if (radioFrame == null || radioFrame.length < HEADER_LENGTH + 1) {
			throw new InvalidParameterLengthException("radio frame of " + (radioFrame == null ? 0 : radioFrame.length)
					+ " bytes, at least " + (HEADER_LENGTH + 1) + " needed");
		}
		FrameContentType contentType = FrameContentType.fromValue(radioFrame[0]);
		byte messageType = radioFrame[HEADER_LENGTH];
		boolean known = contentType == FrameContentType.HM_IP_APPLICATION
				? ApplicationMessageType.isKnown(messageType)
				: NetworkManagementMessageType.isKnown(messageType);
		if (!known) {
			throw new InvalidEnumValueException("unknown " + contentType + " message type " + (messageType & 0xFF));
		}
		return new HomeMaticIPFrame(contentType, radioFrame[1],
				Arrays.copyOfRange(radioFrame, 2, 2 + ADDRESS_LENGTH),
				Arrays.copyOfRange(radioFrame, 2 + ADDRESS_LENGTH, HEADER_LENGTH),
				messageType,
				Arrays.copyOfRange(radioFrame, HEADER_LENGTH + 1, radioFrame.length));
	}

	/**
	 * Builds the bytes of a radio frame. {@code data} may be null for none.
	 */
	public static byte[] createFrame(FrameContentType contentType, byte counter, byte[] sender, byte[] receiver, byte messageType, byte[] data) {
		if (sender.length != ADDRESS_LENGTH || receiver.length != ADDRESS_LENGTH) {
			throw new IllegalArgumentException("addresses have " + ADDRESS_LENGTH + " bytes");
		}
		int dataLength = data == null ? 0 : data.length;
		byte[] frame = new byte[HEADER_LENGTH + 1 + dataLength];
		frame[0] = contentType.getValue();
		frame[1] = counter;
		System.arraycopy(sender, 0, frame, 2, ADDRESS_LENGTH);
		System.arraycopy(receiver, 0, frame, 2 + ADDRESS_LENGTH, ADDRESS_LENGTH);
		frame[HEADER_LENGTH] = messageType;
		if (dataLength > 0) {
			System.arraycopy(data, 0, frame, HEADER_LENGTH + 1, dataLength);
		}
		return frame;
	}
}
