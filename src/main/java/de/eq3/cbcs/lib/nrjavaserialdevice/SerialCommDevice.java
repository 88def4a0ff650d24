package de.eq3.cbcs.lib.nrjavaserialdevice;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import gnu.io.NRSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial port (115200 baud 8N1, or a pseudo-terminal) opened with nrjavaserial, whose reader
 * thread hands the payload of each frame {@code 0xFD, len_hi, len_lo, payload} to the handler.
 */
public class SerialCommDevice implements ICommDevice {

	private static final int FRAME_START = 0xFD;
	/** Longer frames are taken for garbage. */
	private static final int MAX_PAYLOAD_LENGTH = 1024;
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
		// nrjavaserial only opens the ports it registered, which include those named here
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
		NRSerialPort newPort = new NRSerialPort(port, 115200);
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
		reader = new Thread(() -> readFrames(newPort, in), "SerialCommDevice " + port);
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
			logger.warn("closing serial port {} failed", port, e);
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

	/** Reads until the port is closed; reads time out now and then, to notice a close or a stall. */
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
				if (System.currentTimeMillis() - frameStart > FRAME_TIMEOUT_MILLIS) {
					header = 0; // drops an incomplete frame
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
		try {
			if (handler != null) {
				handler.handleFrame(payload);
			}
		} catch (RuntimeException e) {
			logger.error("frame handler failed", e);
		}
	}
}
