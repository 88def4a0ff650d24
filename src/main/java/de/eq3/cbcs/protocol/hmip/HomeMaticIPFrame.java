/*
 * Holds one parsed frame's header fields, message type and payload, and acts as its own header.
 * Arrays are copied on the way in and out, so no caller can change the frame after construction.
 * toBytes rebuilds the wire form through the factory, and toString renders the frame for logs.
 */
package de.eq3.cbcs.protocol.hmip;

/**
 * Immutable radio frame, built by {@link HomeMaticIPFrameFactory}. It is its own header.
 */
final class HomeMaticIPFrame implements IHomeMaticIPFrame, IHomeMaticIPFrameHeader {

	private final FrameContentType contentType;
	private final byte counter;
	private final byte[] sender;
	private final byte[] receiver;
	private final byte messageType;
	private final byte[] payload;

	HomeMaticIPFrame(FrameContentType contentType, byte counter, byte[] sender, byte[] receiver, byte messageType, byte[] payload) {
		this.contentType = contentType;
		this.counter = counter;
		// Private copies keep the frame unchanged if the caller later edits its arrays.
		this.sender = sender.clone();
		this.receiver = receiver.clone();
		this.messageType = messageType;
		this.payload = payload.clone();
	}

	@Override
	public IHomeMaticIPFrameHeader getHeader() {
		return this;
	}

	@Override
	public FrameContentType getFrameContentType() {
		return contentType;
	}

	@Override
	public byte getCounter() {
		return counter;
	}

	@Override
	public byte[] getSenderAddress() {
		// A copy each call; changing it leaves the frame as it was.
		return sender.clone();
	}

	@Override
	public byte[] getReceiverAddress() {
		return receiver.clone();
	}

	@Override
	public byte getMessageType() {
		return messageType;
	}

	@Override
	public byte[] getPayload() {
		return payload.clone();
	}

	@Override
	public byte[] toBytes() {
		// The constructor does not check address lengths, but the factory throws
		// IllegalArgumentException here unless sender and receiver are 3 bytes each.
		return HomeMaticIPFrameFactory.createFrame(contentType, counter, sender, receiver, messageType, payload);
	}

	@Override
	public String toString() {
		// The mask prints counter and type unsigned, so a counter byte of -1 shows as 255.
		return contentType + " counter " + (counter & 0xFF) + " " + hex(sender) + "->" + hex(receiver)
				+ " type 0x" + Integer.toHexString(messageType & 0xFF) + " data " + hex(payload);
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			// Two uppercase hex digits per byte, e.g. 0x0A gives "0A" and -1 gives "FF".
			text.append(String.format("%02X", b & 0xFF));
		}
		return text.toString();
	}
}
