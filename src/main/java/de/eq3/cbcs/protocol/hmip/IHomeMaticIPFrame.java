package de.eq3.cbcs.protocol.hmip;

/**
 * A parsed radio frame: header, message type and the data after the message type.
 */
public interface IHomeMaticIPFrame {

	IHomeMaticIPFrameHeader getHeader();

	byte getMessageType();

	/** The data after the message type. */
	byte[] getPayload();

	/** The whole frame as sent on the air. */
	byte[] toBytes();
}
