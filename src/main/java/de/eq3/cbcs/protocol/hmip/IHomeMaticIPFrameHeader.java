package de.eq3.cbcs.protocol.hmip;

/**
 * Header of a radio frame: content type, counter, sender and receiver address (3 bytes each).
 */
public interface IHomeMaticIPFrameHeader {

	FrameContentType getFrameContentType();

	byte getCounter();

	byte[] getSenderAddress();

	byte[] getReceiverAddress();
}
