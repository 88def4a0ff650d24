package de.eq3.cbcs.lib.commdevice;

import java.io.IOException;

import org.vertx.java.core.shareddata.Shareable;

/**
 * A link to an RF coprocessor carrying length-prefixed frames (stubs/README.md), shared between verticles.
 */
public interface ICommDevice extends Shareable {

	void open() throws IOException;

	void close();

	boolean isOpen();

	/** Writes one serial frame: the payload is framed as 0xFD, len_hi, len_lo, payload. */
	void send(byte[] payload) throws IOException;

	/** Called (on the device's reader thread) with the payload of every complete frame received. */
	void setFrameHandler(FrameHandler handler);

	interface FrameHandler {
		void handleFrame(byte[] payload);
	}
}
