/*
 * Brings up the local radio adapters at start and connects them to the rest of the server. Each
 * configured adapter gets an AdapterConnection on a serial port. Three coprocessor commands are
 * asked in turn, each waiting for its answer on a queue. The access point is then registered in
 * the shared maps with its devices. From then on, the same connection forwards what the
 * coprocessor sends to the event bus. "accesspoints.initialized" is added once all adapters have
 * been tried.
 */
package de.eq3.cbcs.server.local.internal;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.server.core.devicemanagement.CoprocessorTask;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.TransactionSubsystemWorker;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.server.local.AdapterConfigurationException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointFirmwareInformationNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.platform.Verticle;

/**
 * Opens every adapter configured as Adapter.&lt;n&gt;.Type / Adapter.&lt;n&gt;.Port (n from 1),
 * asks its coprocessor for id, firmware and radio address, registers the access point with its
 * devices and forwards what the coprocessor sends: radio frames to "rf.in.hmip", answers to the
 * transaction subsystem, events as backend notifications.
 */
@WaitForCondition("persistent.data.loaded")
public class LocalServerAdapterInitialization extends Verticle {

	public static final String ADAPTER_TYPE_HMIP = "HMIP";

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServerAdapterInitialization.class);

	/**
	 * Milliseconds to wait for an answer in each attempt; with 3 attempts one command can take
	 * about 6 s.
	 */
	private static final long ANSWER_TIMEOUT = 2000;
	private static final int ATTEMPTS = 3;

	@Override
	public void start() {
		super.start();
		try {
			// Numbering stops at the first missing Type; with Adapter.1 and Adapter.3 only adapter
			// 1 is opened.
			for (int n = 1; ServiceProperties.has("Adapter." + n + ".Type"); n++) {
				initializeAdapter(n);
			}
		} catch (AdapterConfigurationException e) {
			logger.error("SYSTEM: adapter {} is not configured correctly (type {})", e.getAdapterNumber(), e.getType());
			// A misconfigured adapter stops the deployment, but an adapter that cannot be opened
			// or does not answer is only logged.
			throw new FatalDeploymentException("adapter configuration", e);
		}
		// Set even when some adapters failed, so the units that wait for it start in any case.
		vertx.sharedData().getSet("deployment.conditions").add("accesspoints.initialized");
	}

	private void initializeAdapter(int number) throws AdapterConfigurationException {
		String type = ServiceProperties.get("Adapter." + number + ".Type");
		String port = ServiceProperties.get("Adapter." + number + ".Port");
		// The type is compared ignoring case; a missing or empty port counts as a configuration
		// error.
		if (!ADAPTER_TYPE_HMIP.equalsIgnoreCase(type) || port == null || port.isEmpty()) {
			throw new AdapterConfigurationException(type, number);
		}
		AdapterConnection connection = new AdapterConnection(new SerialCommDevice(port));
		try {
			// open sets the frame handler before opening, so early answers reach the queue.
			connection.open();
		} catch (IOException e) {
			logger.error("SYSTEM: could not open adapter " + number + " on " + port, e);
			return;
		}
		try {
			// The commands are asked one after another; ask matches each answer by its first byte.
			byte[] id = connection.ask(CoprocessorTask.GET_ID);
			byte[] firmware = connection.ask(CoprocessorTask.GET_FIRMWARE);
			byte[] address = connection.ask(CoprocessorTask.GET_ADDRESS);
			// The first three bytes are shown as unsigned numbers, e.g. {1, 2, 200} gives
			// "1.2.200".
			String firmwareVersion = (firmware[0] & 0xFF) + "." + (firmware[1] & 0xFF) + "." + (firmware[2] & 0xFF);
			registerAccessPoint(ByteArrayUtils.getHexString(id), address, firmwareVersion, connection);
		} catch (IOException e) {
			logger.error("SYSTEM: coprocessor of adapter " + number + " on " + port + " does not answer", e);
			// A silent coprocessor closes its port, and the access point is not registered.
			connection.commDevice.close();
		}
	}

	private void registerAccessPoint(String accessPointId, byte[] address, String firmwareVersion, AdapterConnection connection) {
		ConcurrentSharedMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getMap("devicemanagement.hmip.accesspoints");
		ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);
		// A known access point object is updated rather than replaced, so its existing device map
		// is kept.
		if (accessPoint == null) {
			accessPoint = new ShareableHMIPAccessPoint(accessPointId, address, firmwareVersion);
		} else {
			accessPoint.setAddress(address);
			accessPoint.setFirmwareVersion(firmwareVersion);
		}
		// Other units send to this access point through the comm device stored under its id.
		vertx.sharedData().<String, ICommDevice>getMap("localserver.hmip.trx.comm.adapter").put(accessPointId, connection.commDevice);

		// devices stored without an access point belong to the first one that connects
		Map<String, String> deviceAccessPoints = vertx.sharedData().getMap("devicemanagement.hmip.device.accesspoint");
		for (ShareableHMIPDevice device : vertx.sharedData().<String, ShareableHMIPDevice>getMap("devicemanagement.hmip.devices").values()) {
			String deviceAccessPoint = deviceAccessPoints.get(device.getID());
			// Devices whose stored access point is another id are skipped here and wait for that
			// access point to connect.
			if (deviceAccessPoint == null || deviceAccessPoint.equals(accessPointId)) {
				device.setAccessPoint(accessPoint);
				accessPoint.getDeviceMap().put(device.getID(), device);
			}
		}
		accessPoint.setConnected(true);
		accessPoints.put(accessPointId, accessPoint);
		// Set last: from here on, frames are forwarded instead of queued, and the access point is
		// already in the shared map.
		connection.accessPointId = accessPointId;
		logger.info("SYSTEM: access point {} connected (firmware {}, {} devices)", accessPointId, firmwareVersion,
				accessPoint.getDeviceMap().size());

		vertx.eventBus().publish("backend.notification.hmip",
				new AccessPointNotificationDTO(accessPointId, "event", -1, BackendNotificationType.ACCESS_POINT_CONNECTED).toJson());
		vertx.eventBus().publish("backend.notification.hmip", new AccessPointFirmwareInformationNotificationDTO(accessPointId, "event", -1,
				BackendNotificationType.ACCESS_POINT_FIRMWARE_INFORMATION, firmwareVersion, address).toJson());
	}

	/**
	 * The comm device of one adapter. Until its access point is registered, coprocessor answers go
	 * to the initialization, which waits for them; afterwards to the transaction subsystem.
	 */
	private class AdapterConnection implements ICommDevice.FrameHandler {

		private final ICommDevice commDevice;
		/**
		 * Holds coprocessor answers until ask takes them; it is only filled before the access
		 * point id is set.
		 */
		private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
		/**
		 * Volatile because the comm device calls handleFrame while start reads and sets the id.
		 */
		private volatile String accessPointId;

		AdapterConnection(ICommDevice commDevice) {
			this.commDevice = commDevice;
		}

		void open() throws IOException {
			commDevice.setFrameHandler(this);
			commDevice.open();
		}

		/**
		 * Sends the command and returns the data of its OK answer.
		 */
		byte[] ask(byte command) throws IOException {
			// The command has no data, and the same payload is sent again in each attempt.
			byte[] payload = new CoprocessorTask(command, new byte[0], null).toPayload();
			for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
				commDevice.send(payload);
				// Each attempt has its own deadline; poll waits only for the time left, and
				// returns null immediately once the time is up.
				long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
				try {
					byte[] answer;
					while ((answer = answers.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
						// An answer counts only if it echoes the command and its second byte is 0;
						// anything else, such as a late answer to another command, is dropped.
						if (answer.length >= 2 && answer[0] == command && answer[1] == 0) {
							return Arrays.copyOfRange(answer, 2, answer.length);
						}
					}
				} catch (InterruptedException e) {
					// An interrupt is reported as IOException, so initializeAdapter logs it and
					// closes the port.
					throw new IOException("interrupted", e);
				}
			}
			throw new IOException("no answer to coprocessor command " + command);
		}

		@Override
		public void handleFrame(byte[] payload) {
			// The first byte of a frame is its kind; an empty frame is ignored.
			if (payload.length < 1) {
				return;
			}
			byte[] data = Arrays.copyOfRange(payload, 1, payload.length);
			// The volatile id is read once so that all the cases below see the same value.
			String id = accessPointId;
			switch (payload[0]) {
			case CoprocessorTask.SerialFrameKind.ANSWER:
				// Before registration, answers go to ask; after registration, they go to the
				// transaction subsystem with the access point id.
				if (id == null) {
					answers.offer(data);
				} else {
					JsonObject answer = new JsonObject();
					answer.putString("accesspoint.id", id);
					answer.putBinary("frame.data", data);
					vertx.eventBus().send(TransactionSubsystemWorker.COPROCESSOR_ANSWER_ADDRESS, answer);
				}
				break;
			case CoprocessorTask.SerialFrameKind.RADIO:
				// Radio frames and events arriving before registration are dropped.
				if (id != null) {
					vertx.eventBus().publish("rf.in.hmip", new IncomingFrameDTO(id, data, System.currentTimeMillis()).toJson());
				}
				break;
			case CoprocessorTask.SerialFrameKind.EVENT:
				if (id != null && data.length > 0) {
					handleEvent(id, data);
				}
				break;
			default:
				logger.trace("SYSTEM: unknown serial frame kind {}", payload[0]);
				break;
			}
		}

		private void handleEvent(String id, byte[] data) {
			// Event 0x01 needs a second byte, which is published as an unsigned duty cycle value
			// (e.g. 0xC8 gives 200); 0x02 is a key press, and any other event is ignored.
			if (data[0] == 0x01 && data.length > 1) {
				vertx.eventBus().publish("backend.notification.hmip", new AccessPointDutyCycleNotificationDTO(id, "event", -1,
						BackendNotificationType.DUTY_CYCLE_EVENT, data[1] & 0xFF).toJson());
			} else if (data[0] == 0x02) {
				vertx.eventBus().publish("backend.notification.hmip",
						new AccessPointNotificationDTO(id, "event", -1, BackendNotificationType.ACCESS_POINT_KEYPRESS).toJson());
			}
		}
	}
}
