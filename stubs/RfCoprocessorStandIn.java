/*
 * Simulates a serial coprocessor on a pseudo-terminal, along with three in-memory radio devices.
 * The serial thread reads frames that begin with 0xFD and a two-byte length. It answers command
 * frames itself and hands radio frames to the addressed device, whose replies go back over the
 * serial port as radio frames. Lines typed on stdin, or on a loopback TCP port, go through the
 * same dispatcher to press, set, report, pair or silence devices. Two timers do the same with a
 * duty-cycle event and a contact report. The dispatcher and the serial handler are synchronized
 * because the serial, timer and control threads all share the device map. When a state directory
 * is given, the network key and the serialized devices are kept there between runs.
 */
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the RF coprocessor on the serial port, with three simulated radio devices
 * (switch, button, contact). Speaks the formats of stubs/README.md on a pseudo-terminal.
 *
 * Usage: java stubs/RfCoprocessorStandIn.java <pty path> [stateDir]
 * Typed lines (stdin, or the TCP port in env RF_STANDIN_CONTROL_PORT on 127.0.0.1): see README.md.
 */
public class RfCoprocessorStandIn {

	static final byte[] AP_ID = hex("3014F711A0000000000000FF");
	static final byte[] AP_ADDRESS = hex("AF0001");
	static final byte[] NO_ADDRESS = new byte[3];
	static final byte[] FIRMWARE = {2, 4, 1};
	static final byte[] DEFAULT_IP = {(byte) 192, (byte) 168, 0, 10};
	static final int COMMAND = 1, ANSWER = 2, EVENT = 3, RADIO = 4;
	static final int APPLICATION = 1, NETWORK_MANAGEMENT = 2;
	static final long AWAKE_MILLIS = 2000, PAIRING_MILLIS = 20000, CONTACT_CYCLE_SECONDS = 180;
	static final String[] COMMANDS = {"?", "GET_ID", "GET_FIRMWARE", "FACTORY_RESET", "GET_DUTY_CYCLE",
			"GET_DEFAULT_IP", "ADD_LINK_PARTNER", "GET_ADDRESS", "GET_NETWORK_KEY", "WRAP_NETWORK_KEY"};
	static final Map<Integer, String> APP_TYPES = Map.ofEntries(Map.entry(0x01, "ACK"), Map.entry(0x02, "NAK"),
			Map.entry(0x10, "SET_VALUE"), Map.entry(0x11, "STATUS"), Map.entry(0x12, "GET_STATUS"),
			Map.entry(0x13, "STATUS_EVENT"), Map.entry(0x14, "CENTRAL_COMMAND"), Map.entry(0x20, "CONFIG_WRITE"),
			Map.entry(0x21, "CONFIG_READ"), Map.entry(0x22, "CONFIG_DATA"), Map.entry(0x30, "LINK_ADD"),
			Map.entry(0x31, "LINK_REMOVE"), Map.entry(0x32, "LINK_CONFIG_WRITE"), Map.entry(0x33, "LINK_CONFIG_READ"),
			Map.entry(0x34, "LINK_CONFIG_DATA"), Map.entry(0x35, "LINKS_READ"), Map.entry(0x36, "LINKS_DATA"),
			Map.entry(0x40, "FW_BLOCK"), Map.entry(0x41, "FW_FINISH"));
	static final Map<Integer, String> NM_TYPES = Map.of(0x01, "INCLUSION_REQUEST", 0x02, "INCLUSION_KEY",
			0x03, "INCLUSION_ACK", 0x04, "EXCLUSION", 0x06, "DEVICE_INFO");

	/** A link of a device channel to a partner channel, with its link configuration bytes. */
	static class Link implements Serializable {
		byte[] partner;
		int partnerChannel;
		TreeMap<Integer, Byte> config = new TreeMap<>();
	}

	/** A simulated radio device: state bytes per channel, configuration memory, links. */
	static class Device implements Serializable {
		String name;
		byte[] id;
		int type, firmware, channels;
		byte listenerMode;
		byte[] address; // null while not paired
		byte[] networkKey;
		byte counter;
		TreeMap<Integer, byte[]> state = new TreeMap<>();
		TreeMap<String, TreeMap<Integer, Byte>> config = new TreeMap<>(); // "list/channel" -> index -> value
		TreeMap<Integer, List<Link>> links = new TreeMap<>();
		TreeMap<Integer, byte[]> firmwareBlocks = new TreeMap<>();
		int[] pressCounter;
		transient long lastTransmission, pairingUntil;
		transient boolean silent;

		Device(String name, String id, int type, int listenerMode, int channels, byte[]... states) {
			this.name = name;
			this.id = hex(id);
			this.type = type;
			this.firmware = 0x0100;
			this.listenerMode = (byte) listenerMode;
			this.channels = channels;
			this.pressCounter = new int[channels];
			for (int ch = 0; ch < states.length; ch++) {
				state.put(ch, states[ch]);
			}
		}

		boolean permanentListener() {
			return (listenerMode & 1) != 0;
		}

		Link link(int channel, byte[] partner, int partnerChannel) {
			for (Link link : links.getOrDefault(channel, List.of())) {
				if (Arrays.equals(link.partner, partner) && link.partnerChannel == partnerChannel) {
					return link;
				}
			}
			return null;
		}
	}

	final File stateDir;
	final OutputStream serialOut;
	final DataInputStream serialIn;
	final SecureRandom random = new SecureRandom();
	final byte[] networkKey;
	final Deque<long[]> airtime = new ArrayDeque<>(); // {time, milliseconds on air}
	TreeSet<String> linkPartners = new TreeSet<>();
	LinkedHashMap<String, Device> devices = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java RfCoprocessorStandIn.java <pty path> [stateDir]");
			System.exit(2);
		}
		new RfCoprocessorStandIn(args[0], args.length > 1 ? new File(args[1]) : null).run();
	}

	RfCoprocessorStandIn(String pty, File stateDir) throws Exception {
		this.stateDir = stateDir;
		serialIn = new DataInputStream(new BufferedInputStream(new FileInputStream(pty)));
		serialOut = new FileOutputStream(pty);
		devices.put("switch", new Device("switch", "3014F711A0000000000000A1", 0x0101, 0x01, 2, new byte[1], new byte[1]));
		devices.put("button", new Device("button", "3014F711A0000000000000B2", 0x0102, 0x00, 3, new byte[1]));
		devices.put("contact", new Device("contact", "3014F711A0000000000000C3", 0x0103, 0x02, 2, new byte[] {0, 29}, new byte[1]));
		networkKey = loadState();
	}

	void run() throws Exception {
		Thread reader = new Thread(this::readSerial, "serial");
		reader.start();
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "timer");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleAtFixedRate(() -> System.out.println("timer: " + execute("dutycycle")), 60, 60, TimeUnit.SECONDS);
		timer.scheduleAtFixedRate(() -> System.out.println("timer: " + execute("report contact")),
				CONTACT_CYCLE_SECONDS, CONTACT_CYCLE_SECONDS, TimeUnit.SECONDS);
		String port = System.getenv("RF_STANDIN_CONTROL_PORT");
		if (port != null && !port.isEmpty()) {
			ServerSocket server = new ServerSocket(Integer.parseInt(port), 10, InetAddress.getLoopbackAddress());
			System.out.println("control port " + server.getLocalPort());
			Thread acceptor = new Thread(() -> acceptControlConnections(server), "control");
			acceptor.setDaemon(true);
			acceptor.start();
		}
		System.out.println("ready: coprocessor " + hex(AP_ID) + " address " + hex(AP_ADDRESS) + " network key " + hex(networkKey));
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = stdin.readLine()) != null; ) {
			System.out.println(execute(line));
		}
		reader.join(); // stdin closed: keep serving the serial link
	}

	void acceptControlConnections(ServerSocket server) {
		while (true) {
			try {
				Socket socket = server.accept();
				new Thread(() -> {
					try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
							Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
						for (String line; (line = in.readLine()) != null; ) {
							String reply = execute(line);
							System.out.println("control: " + line + " -> " + reply);
							out.write(reply + "\n\n"); // an empty line ends each reply
							out.flush();
						}
					} catch (IOException e) {
						System.out.println("control connection: " + e.getMessage());
					}
				}, "control client").start();
			} catch (IOException e) {
				System.out.println("control port: " + e.getMessage());
				return;
			}
		}
	}

	// ---- typed commands ----

	synchronized String execute(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			Device dev = w.length > 1 ? devices.get(w[1]) : null;
			if (w.length > 1 && dev == null && !w[0].equals("quit")) {
				return "unknown device " + w[1] + " (switch, button, contact)";
			}
			String reply = switch (w[0]) {
				case "" -> "";
				case "pair" -> pair(dev);
				case "short", "long" -> press(dev, Integer.parseInt(w[2]), w[0].equals("long"));
				case "set" -> setState(dev, Integer.parseInt(w[2]), Integer.parseInt(w[3]));
				case "report" -> report(dev);
				case "silence" -> { dev.silent = true; yield dev.name + " silenced"; }
				case "wake" -> { dev.silent = false; yield dev.name + " answers again"; }
				case "dutycycle" -> { sendSerial(EVENT, 0x01, dutyCycle()); yield "duty cycle event " + dutyCycle() + "%"; }
				case "keypress" -> { sendSerial(EVENT, 0x02); yield "key press event sent"; }
				case "state" -> describe();
				case "quit" -> { System.out.println("bye"); System.exit(0); yield ""; }
				default -> "unknown command: " + line
						+ " (pair|short|long|set|report|silence|wake <dev> ..., dutycycle, keypress, state, quit)";
			};
			saveState();
			return reply;
		} catch (RuntimeException e) {
			return "bad command: " + line + " (" + e + ")";
		}
	}

	String pair(Device dev) {
		byte[] nonce = new byte[8];
		random.nextBytes(nonce);
		byte[] mic = Arrays.copyOf(sha256(concat(deviceKey(dev), nonce)), 4);
		byte[] data = concat(dev.id, number(dev.type), number(1), number(dev.firmware), new byte[] {dev.listenerMode}, nonce, mic);
		dev.pairingUntil = System.currentTimeMillis() + PAIRING_MILLIS;
		transmit(dev, NETWORK_MANAGEMENT, ++dev.counter, NO_ADDRESS, NO_ADDRESS, 0x01, data);
		return dev.name + " sent INCLUSION_REQUEST";
	}

	String press(Device dev, int channel, boolean longPress) {
		if (dev.address == null) {
			return dev.name + " is not paired";
		}
		checkChannel(dev, channel);
		dev.pressCounter[channel]++;
		transmit(dev, APPLICATION, ++dev.counter, dev.address, AP_ADDRESS, 0x14, channel, longPress ? 0x02 : 0x01, dev.pressCounter[channel]);
		StringBuilder reply = new StringBuilder(dev.name + " channel " + channel + (longPress ? " long" : " short") + " press");
		for (Link link : dev.links.getOrDefault(channel, List.of())) {
			Device partner = deviceAt(link.partner);
			if (partner != null && !partner.silent && partner.state.containsKey(link.partnerChannel)) {
				byte[] state = partner.state.get(link.partnerChannel);
				state[0] = (byte) (longPress ? 1 : (state[0] == 0 ? 1 : 0));
				statusEvent(partner, link.partnerChannel);
				reply.append(", ").append(partner.name).append(" channel ").append(link.partnerChannel).append(" -> ").append(state[0]);
			}
		}
		return reply.toString();
	}

	String setState(Device dev, int channel, int value) {
		checkChannel(dev, channel);
		dev.state.computeIfAbsent(channel, c -> new byte[1])[0] = (byte) value;
		statusEvent(dev, channel);
		return dev.name + " channel " + channel + " state " + value;
	}

	String report(Device dev) {
		if (dev.address == null) {
			return dev.name + " is not paired";
		}
		for (int channel : dev.state.keySet()) {
			statusEvent(dev, channel);
		}
		return dev.name + " reported channels " + dev.state.keySet();
	}

	String describe() {
		StringBuilder s = new StringBuilder("coprocessor " + hex(AP_ID) + " address " + hex(AP_ADDRESS) + " firmware 2.4.1 network key "
				+ hex(networkKey) + " duty cycle " + dutyCycle() + "% link partners " + linkPartners);
		for (Device d : devices.values()) {
			s.append("\n").append(d.name).append(" ").append(hex(d.id)).append(" address ").append(d.address == null ? "-" : hex(d.address))
					.append(" firmware ").append(String.format("%04X", d.firmware)).append(" listener ").append(d.listenerMode)
					.append(d.silent ? " silenced" : "").append("\n  state");
			d.state.forEach((ch, bytes) -> s.append(" ").append(ch).append(":").append(hex(bytes)));
			s.append("\n  config");
			d.config.forEach((key, memory) -> s.append(" ").append(key).append(memory));
			s.append("\n  links");
			d.links.forEach((ch, list) -> list.forEach(l -> s.append(" ").append(ch).append("->").append(hex(l.partner))
					.append(":").append(l.partnerChannel).append(l.config)));
		}
		return s.toString();
	}

	// ---- serial link ----

	void readSerial() {
		try {
			while (true) {
				int b = serialIn.read();
				if (b < 0) {
					throw new EOFException("end of serial input");
				}
				if (b != 0xFD) {
					continue; // garbage between frames
				}
				int length = (serialIn.read() << 8) | serialIn.read();
				if (length <= 0 || length > 1024) {
					continue;
				}
				byte[] payload = new byte[length];
				serialIn.readFully(payload);
				handleSerial(payload);
			}
		} catch (Exception e) {
			System.out.println("serial link closed: " + e);
			System.exit(1);
		}
	}

	synchronized void handleSerial(byte[] payload) {
		byte[] data = Arrays.copyOfRange(payload, Math.min(2, payload.length), payload.length);
		if (payload[0] == COMMAND && payload.length >= 2) {
			int cmd = payload[1] & 0xFF;
			System.out.println("server: " + (cmd < COMMANDS.length ? COMMANDS[cmd] : "command " + cmd) + " " + hex(data));
			answer(cmd, data);
		} else if (payload[0] == RADIO) {
			receiveFromServer(Arrays.copyOfRange(payload, 1, payload.length));
		} else {
			System.out.println("server: ignored serial frame " + hex(payload));
		}
		saveState();
	}

	void answer(int cmd, byte[] data) {
		byte[] reply = switch (cmd) {
			case 0x01 -> AP_ID;
			case 0x02 -> FIRMWARE;
			case 0x03 -> {
				linkPartners.clear();
				yield new byte[0];
			}
			case 0x04 -> new byte[] {(byte) dutyCycle()};
			case 0x05 -> DEFAULT_IP;
			case 0x06 -> {
				if (data.length != 3) {
					yield null;
				}
				linkPartners.add(hex(data));
				yield new byte[0];
			}
			case 0x07 -> AP_ADDRESS;
			case 0x08 -> {
				byte[] nonce = new byte[8];
				random.nextBytes(nonce);
				byte[] encrypted = aes(Cipher.ENCRYPT_MODE, accessPointKey(), networkKey);
				yield concat(nonce, encrypted, Arrays.copyOf(sha256(concat(nonce, encrypted)), 4));
			}
			case 0x09 -> data.length == 16 ? aes(Cipher.ENCRYPT_MODE, data, networkKey) : null;
			default -> null;
		};
		sendSerial(ANSWER, concat(new byte[] {(byte) cmd, (byte) (reply == null ? 1 : 0)}, reply == null ? new byte[0] : reply));
	}

	synchronized void sendSerial(int kind, byte[] data) {
		byte[] frame = concat(new byte[] {(byte) 0xFD, (byte) ((data.length + 1) >> 8), (byte) (data.length + 1), (byte) kind}, data);
		try {
			serialOut.write(frame);
			serialOut.flush();
		} catch (IOException e) {
			System.out.println("serial write failed: " + e.getMessage());
		}
	}

	void sendSerial(int kind, int... bytes) {
		sendSerial(kind, toBytes(bytes));
	}

	// ---- the air ----

	/** A radio frame the server transmits: counted for the duty cycle and delivered to its device. */
	void receiveFromServer(byte[] frame) {
		long now = System.currentTimeMillis();
		airtime.add(new long[] {now, (frame.length + 11) * 8 / 10});
		if (frame.length < 9) {
			System.out.println("air: short radio frame " + hex(frame));
			return;
		}
		int contentType = frame[0], messageType = frame[8] & 0xFF;
		byte counter = frame[1];
		byte[] receiver = Arrays.copyOfRange(frame, 5, 8), data = Arrays.copyOfRange(frame, 9, frame.length);
		boolean inclusionKey = contentType == NETWORK_MANAGEMENT && messageType == 0x02 && data.length >= 31;
		Device dev = inclusionKey ? deviceWithId(Arrays.copyOf(data, 12)) : deviceAt(receiver);
		String what = typeName(contentType, messageType) + " " + hex(data);
		if (dev == null) {
			System.out.println("air: nobody at " + hex(receiver) + " for " + what);
		} else if (dev.silent) {
			System.out.println("air: " + dev.name + " is silenced, dropped " + what);
		} else if (inclusionKey ? now > dev.pairingUntil : !dev.permanentListener() && now - dev.lastTransmission > AWAKE_MILLIS) {
			System.out.println("air: " + dev.name + " is not listening, dropped " + what);
		} else {
			System.out.println("air: to " + dev.name + ": " + what);
			if (contentType == NETWORK_MANAGEMENT) {
				networkManagement(dev, counter, messageType, data);
			} else if (contentType == APPLICATION) {
				application(dev, counter, messageType, data);
			}
		}
	}

	void networkManagement(Device dev, byte counter, int type, byte[] data) {
		if (type == 0x02) { // INCLUSION_KEY
			byte[] key = aes(Cipher.DECRYPT_MODE, deviceKey(dev), Arrays.copyOfRange(data, 15, 31));
			if (!Arrays.equals(key, networkKey)) {
				System.out.println("air: " + dev.name + " unwrapped a wrong network key " + hex(key) + ", stays unpaired");
				return;
			}
			dev.address = Arrays.copyOfRange(data, 12, 15);
			dev.networkKey = key;
			dev.pairingUntil = 0;
			transmit(dev, NETWORK_MANAGEMENT, counter, dev.address, AP_ADDRESS, 0x03, dev.id);
			System.out.println(dev.name + " paired, address " + hex(dev.address));
		} else if (type == 0x04) { // EXCLUSION
			transmit(dev, APPLICATION, counter, dev.address, AP_ADDRESS, 0x01);
			dev.address = null;
			dev.networkKey = null;
			System.out.println(dev.name + " excluded");
		}
	}

	void application(Device dev, byte counter, int type, byte[] d) {
		int at = type == 0x20 || type == 0x21 ? 1 : 0; // configuration frames start with the list number
		int channel = d.length > at ? d[at] & 0xFF : -1;
		if (type < 0x40 && (channel < 0 || channel >= dev.channels)) { // firmware frames have no channel
			nak(dev, counter, 2);
			return;
		}
		switch (type) {
			case 0x10 -> { // SET_VALUE: channel, dataIndex, value bytes
				if (d.length < 3) {
					nak(dev, counter, 2);
					return;
				}
				byte[] state = dev.state.getOrDefault(channel, new byte[0]);
				int index = d[1] & 0xFF;
				state = Arrays.copyOf(state, Math.max(state.length, index + d.length - 2));
				System.arraycopy(d, 2, state, index, d.length - 2);
				dev.state.put(channel, state);
				status(dev, counter, 0x11, channel);
			}
			case 0x12 -> status(dev, counter, 0x11, channel);
			case 0x20 -> { // CONFIG_WRITE: list, channel, (index, value)...
				TreeMap<Integer, Byte> memory = dev.config.computeIfAbsent((d[0] & 0xFF) + "/" + (d[1] & 0xFF), k -> new TreeMap<>());
				putPairs(memory, d, 2);
				ack(dev, counter);
			}
			case 0x21 -> { // CONFIG_READ: list, channel -> CONFIG_DATA in parts of up to 8 pairs
				List<Map.Entry<Integer, Byte>> pairs = new ArrayList<>(dev.config.getOrDefault((d[0] & 0xFF) + "/" + (d[1] & 0xFF), new TreeMap<>()).entrySet());
				for (int start = 0; start == 0 || start < pairs.size(); start += 8) {
					List<Map.Entry<Integer, Byte>> part = pairs.subList(start, Math.min(start + 8, pairs.size()));
					ByteArrayOutputStream out = bytes(d[0], d[1], start + 8 >= pairs.size() ? 1 : 0);
					part.forEach(e -> out.writeBytes(toBytes(e.getKey(), e.getValue())));
					transmit(dev, APPLICATION, counter, dev.address, AP_ADDRESS, 0x22, out.toByteArray());
				}
			}
			case 0x30, 0x31, 0x32, 0x33 -> { // LINK_ADD / _REMOVE / _CONFIG_WRITE / _CONFIG_READ: channel, partner(3), partnerChannel...
				if (d.length < 5) {
					nak(dev, counter, 2);
					return;
				}
				byte[] partner = Arrays.copyOfRange(d, 1, 4);
				int partnerChannel = d[4] & 0xFF;
				Link link = dev.link(channel, partner, partnerChannel);
				if (type == 0x30 && link == null) {
					link = new Link();
					link.partner = partner;
					link.partnerChannel = partnerChannel;
					dev.links.computeIfAbsent(channel, c -> new ArrayList<>()).add(link);
				} else if (type == 0x31 && link != null) {
					dev.links.get(channel).remove(link);
				} else if (type >= 0x32 && link == null) {
					nak(dev, counter, 3);
					return;
				} else if (type == 0x32) {
					putPairs(link.config, d, 5);
				} else if (type == 0x33) {
					ByteArrayOutputStream out = bytes();
					out.writeBytes(Arrays.copyOf(d, 5));
					link.config.forEach((index, value) -> out.writeBytes(toBytes(index, value)));
					transmit(dev, APPLICATION, counter, dev.address, AP_ADDRESS, 0x34, out.toByteArray());
					return;
				}
				ack(dev, counter);
			}
			case 0x35 -> { // LINKS_READ: channel -> LINKS_DATA
				ByteArrayOutputStream out = bytes(channel);
				dev.links.getOrDefault(channel, List.of()).forEach(l -> out.writeBytes(concat(l.partner, toBytes(l.partnerChannel))));
				transmit(dev, APPLICATION, counter, dev.address, AP_ADDRESS, 0x36, out.toByteArray());
			}
			case 0x40 -> { // FW_BLOCK: updateId, blockNumber(2), bytes
				if (d.length < 3) {
					nak(dev, counter, 2);
					return;
				}
				dev.firmwareBlocks.put(((d[1] & 0xFF) << 8) | (d[2] & 0xFF), Arrays.copyOfRange(d, 3, d.length));
				ack(dev, counter);
			}
			case 0x41 -> { // FW_FINISH: updateId, newVersion(2) -> ACK, restart, DEVICE_INFO
				if (d.length < 3) {
					nak(dev, counter, 2);
					return;
				}
				ack(dev, counter);
				int size = dev.firmwareBlocks.values().stream().mapToInt(b -> b.length).sum();
				System.out.println(dev.name + " updated to firmware " + hex(Arrays.copyOfRange(d, 1, 3))
						+ " from " + dev.firmwareBlocks.size() + " blocks, " + size + " bytes");
				dev.firmware = ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
				dev.firmwareBlocks.clear();
				transmit(dev, NETWORK_MANAGEMENT, ++dev.counter, dev.address, AP_ADDRESS, 0x06, number(dev.firmware));
			}
			default -> nak(dev, counter, 1);
		}
	}

	void status(Device dev, byte counter, int type, int channel) {
		transmit(dev, APPLICATION, counter, dev.address, AP_ADDRESS, type, concat(toBytes(channel), dev.state.getOrDefault(channel, new byte[0])));
	}

	void statusEvent(Device dev, int channel) {
		if (dev.address != null) {
			status(dev, ++dev.counter, 0x13, channel);
		}
	}

	void ack(Device dev, byte counter) {
		transmit(dev, APPLICATION, counter, dev.address, AP_ADDRESS, 0x01);
	}

	void nak(Device dev, byte counter, int reason) {
		transmit(dev, APPLICATION, counter, dev.address, AP_ADDRESS, 0x02, reason);
	}

	void transmit(Device dev, int contentType, byte counter, byte[] sender, byte[] receiver, int type, int... data) {
		transmit(dev, contentType, counter, sender, receiver, type, toBytes(data));
	}

	/** A device transmits a radio frame, which the coprocessor passes to the server. */
	void transmit(Device dev, int contentType, byte counter, byte[] sender, byte[] receiver, int type, byte[] data) {
		String what = typeName(contentType, type) + " " + hex(data);
		if (dev.silent) {
			System.out.println("air: " + dev.name + " is silenced, did not send " + what);
			return;
		}
		dev.lastTransmission = System.currentTimeMillis();
		System.out.println("air: from " + dev.name + ": " + what);
		sendSerial(RADIO, concat(new byte[] {(byte) contentType, counter}, sender, receiver, new byte[] {(byte) type}, data));
	}

	void checkChannel(Device dev, int channel) {
		if (channel < 0 || channel >= dev.channels) {
			throw new IllegalArgumentException(dev.name + " has channels 0.." + (dev.channels - 1));
		}
	}

	Device deviceAt(byte[] address) {
		return devices.values().stream().filter(d -> Arrays.equals(d.address, address)).findFirst().orElse(null);
	}

	Device deviceWithId(byte[] id) {
		return devices.values().stream().filter(d -> Arrays.equals(d.id, id)).findFirst().orElse(null);
	}

	/** Percent of the 1 % duty cycle (36 s per hour) used by the last hour's transmissions. */
	int dutyCycle() {
		long now = System.currentTimeMillis();
		while (!airtime.isEmpty() && airtime.peekFirst()[0] < now - 3_600_000) {
			airtime.removeFirst();
		}
		long millis = airtime.stream().mapToLong(a -> a[1]).sum();
		return (int) Math.min(100, millis * 100 / 36_000);
	}

	static String typeName(int contentType, int type) {
		return (contentType == APPLICATION ? APP_TYPES : NM_TYPES).getOrDefault(type, "type 0x" + Integer.toHexString(type));
	}

	// ---- keys and state ----

	byte[] accessPointKey() {
		return Arrays.copyOf(sha256(("ap:" + hex(AP_ID)).getBytes(StandardCharsets.US_ASCII)), 16);
	}

	static byte[] deviceKey(Device dev) {
		return Arrays.copyOf(sha256(("dev:" + hex(dev.id)).getBytes(StandardCharsets.US_ASCII)), 16);
	}

	/** Reads the network key and the devices from the state directory, if any. */
	@SuppressWarnings("unchecked")
	byte[] loadState() throws Exception {
		byte[] key = new byte[16];
		random.nextBytes(key);
		if (stateDir == null) {
			return key;
		}
		stateDir.mkdirs();
		File keyFile = new File(stateDir, "network.key"), deviceFile = new File(stateDir, "devices.ser");
		if (keyFile.length() == 16) {
			key = java.nio.file.Files.readAllBytes(keyFile.toPath());
		} else {
			java.nio.file.Files.write(keyFile.toPath(), key);
		}
		if (deviceFile.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(deviceFile))) {
				devices = (LinkedHashMap<String, Device>) in.readObject();
				linkPartners = (TreeSet<String>) in.readObject();
			} catch (Exception e) {
				System.out.println("state in " + deviceFile + " not readable, starting fresh: " + e);
			}
		}
		return key;
	}

	synchronized void saveState() {
		if (stateDir == null) {
			return;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(stateDir, "devices.ser")))) {
			out.writeObject(devices);
			out.writeObject(linkPartners);
		} catch (IOException e) {
			System.out.println("saving state failed: " + e);
		}
	}

	// ---- bytes ----

	static void putPairs(TreeMap<Integer, Byte> memory, byte[] d, int from) {
		for (int i = from; i + 1 < d.length; i += 2) {
			memory.put(d[i] & 0xFF, d[i + 1]);
		}
	}

	static byte[] aes(int mode, byte[] key, byte[] block) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	static ByteArrayOutputStream bytes(int... values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(toBytes(values));
		return out;
	}

	static byte[] toBytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	static byte[] number(int value) {
		return toBytes(value >> 8, value);
	}

	static byte[] hex(String text) {
		return HexFormat.of().parseHex(text);
	}

	static String hex(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}
}
