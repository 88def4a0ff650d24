package de.eq3.cbcs.lib.commdevice;

import java.io.IOException;

import org.vertx.java.core.shareddata.Shareable;

/**
 * A byte link to an RF coprocessor that carries length-prefixed frames (stubs/README.md, "Serial
 * link"). It is shared between verticles, hence {@link Shareable}.
 */
public interface ICommDevice extends Shareable {

	void open() throws IOException;

	void close();

	boolean isOpen();

	/** Writes one serial frame: the payload is framed as 0xFD, len_hi, len_lo, payload. */
	void send(byte[] payload) throws IOException;

	/** Called (on the device's reader thread) with the payload of every complete frame received. */
	void setFrameHandler(FrameHandler handler);

	/**
	 * Receives the payload of each complete serial frame.
	 */
	interface FrameHandler {
		void handleFrame(byte[] payload);
	}
}
