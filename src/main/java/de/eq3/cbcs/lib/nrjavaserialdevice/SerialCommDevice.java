package de.eq3.cbcs.lib.nrjavaserialdevice;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import gnu.io.NRSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial port (115200 baud, 8N1) opened with nrjavaserial. A reader thread reassembles the
 * frames {@code 0xFD, len_hi, len_lo, payload} and hands each payload to the frame handler; bytes
 * outside a frame are skipped until the next 0xFD. Works on pseudo-terminals as well (e.g. a
 * socat link such as /tmp/ttyRF0).
 */
public class SerialCommDevice implements ICommDevice {

	public static final int BAUD_RATE = 115200;
	public static final int FRAME_START = 0xFD;
	/** Longer frames are taken for garbage and make the reader look for the next start byte. */
	public static final int MAX_PAYLOAD_LENGTH = 1024;
	/** A frame not complete after this time is dropped. */
	private static final long FRAME_TIMEOUT_MILLIS = 1000;

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SerialCommDevice.class);

	private final String port;
	private volatile NRSerialPort serialPort;
	private volatile OutputStream out;
	private volatile FrameHandler frameHandler;
	private Thread reader;

	public SerialCommDevice(String port) {
		this.port = port;
	}

	@Override
	public synchronized void open() throws IOException {
		if (isOpen()) {
			return;
		}
		// nrjavaserial only opens ports it has registered; it registers the names in this property
		// without looking at their names, so a pseudo-terminal or a symlink to one works as well.
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
		NRSerialPort newPort = new NRSerialPort(port, BAUD_RATE);
		boolean connected;
		try {
			connected = newPort.connect();
		} catch (RuntimeException e) {
			throw new IOException("cannot open serial port " + port, e);
		}
		if (!connected) {
			throw new IOException("cannot open serial port " + port);
		}
		serialPort = newPort;
		out = newPort.getOutputStream();
		final InputStream in = newPort.getInputStream();
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				readFrames(newPort, in);
			}
		}, "SerialCommDevice " + port);
		reader.setDaemon(true);
		reader.start();
		logger.info("serial port {} opened", port);
	}

	@Override
	public synchronized void close() {
		NRSerialPort oldPort = serialPort;
		if (oldPort == null) {
			return;
		}
		serialPort = null;
		out = null;
		try {
			oldPort.disconnect();
		} catch (RuntimeException e) {
			logger.warn("closing serial port {} failed: {}", port, e.getMessage());
		}
		if (reader != null && reader != Thread.currentThread()) {
			try {
				reader.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		reader = null;
		logger.info("serial port {} closed", port);
	}

	@Override
	public boolean isOpen() {
		return serialPort != null;
	}

	@Override
	public synchronized void send(byte[] payload) throws IOException {
		OutputStream stream = out;
		if (stream == null) {
			throw new IOException("serial port " + port + " is not open");
		}
		if (payload.length > 0xFFFF) {
			throw new IOException("payload too long: " + payload.length);
		}
		byte[] frame = new byte[payload.length + 3];
		frame[0] = (byte) FRAME_START;
		frame[1] = (byte) (payload.length >> 8);
		frame[2] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		stream.write(frame);
		stream.flush();
	}

	@Override
	public void setFrameHandler(FrameHandler handler) {
		this.frameHandler = handler;
	}

	public String getPort() {
		return port;
	}

	/**
	 * Reads until the port is closed. The port has a receive timeout, so reads return 0 now and
	 * then, which lets the loop notice a close and drop a stalled partial frame.
	 */
	private void readFrames(NRSerialPort ownPort, InputStream in) {
		byte[] buffer = new byte[256];
		byte[] frame = null;
		int header = 0; // bytes of 0xFD, len_hi, len_lo seen so far
		int length = 0;
		int filled = 0;
		long frameStart = 0;
		while (serialPort == ownPort) {
			int count;
			long readStart = System.currentTimeMillis();
			try {
				count = in.read(buffer, 0, buffer.length);
			} catch (IOException e) {
				if (serialPort == ownPort) {
					logger.error("reading serial port {} failed: {}", port, e.getMessage());
				}
				return;
			}
			if (count <= 0) {
				if (System.currentTimeMillis() - readStart < 10) {
					// the other end hung up, so reads return at once: don't spin
					pause();
				}
				if (header > 0 && System.currentTimeMillis() - frameStart > FRAME_TIMEOUT_MILLIS) {
					logger.debug("incomplete frame on {} dropped", port);
					header = 0;
				}
				continue;
			}
			for (int i = 0; i < count; i++) {
				int b = buffer[i] & 0xFF;
				if (header == 0) {
					if (b == FRAME_START) {
						header = 1;
						frameStart = System.currentTimeMillis();
					}
				} else if (header == 1) {
					// 0xFD as length byte would be too long: it starts the next frame
					if (b != FRAME_START) {
						length = b << 8;
						header = 2;
					}
				} else if (header == 2) {
					length |= b;
					if (length == 0 || length > MAX_PAYLOAD_LENGTH) {
						// no frame: look for the next start byte
						header = b == FRAME_START ? 1 : 0;
						frameStart = System.currentTimeMillis();
						continue;
					}
					frame = new byte[length];
					filled = 0;
					header = 3;
				} else {
					frame[filled++] = (byte) b;
					if (filled == length) {
						header = 0;
						deliver(frame);
					}
				}
			}
		}
	}

	private static void pause() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void deliver(byte[] payload) {
		FrameHandler handler = frameHandler;
		if (handler == null) {
			logger.debug("frame on {} dropped, no handler", port);
			return;
		}
		try {
			handler.handleFrame(payload);
		} catch (RuntimeException e) {
			logger.error("frame handler failed", e);
		}
	}
}
