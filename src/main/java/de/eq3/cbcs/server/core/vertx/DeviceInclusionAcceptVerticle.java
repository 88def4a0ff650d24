/*
 * Accepts a device's inclusion and, once the device confirms it, registers the device. Acceptance
 * comes in two ways: a direct message that carries the wrapped network key as binary, or a key
 * server reply that carries it as a hex string. Both lead to accept, which records the request and
 * the offered address under the device id (the SGTIN as hex) and sends the key frame through the
 * writer. An acknowledgement carrying that device id and the same address then leads to include,
 * which works on the shared access point and device maps. Acknowledgement is honoured only after
 * accept has run for that device.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.protocol.hmip.FrameContentType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.NetworkManagementMessageType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.framehandling.HMIPNetworkManagementHandler;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * Finishes inclusions: sends the device its wrapped network key and radio address and, once the
 * device acknowledges, creates it from its device type, adds it to its access point and the shared
 * device map, stores it and publishes DEVICE_INCLUDED (DEVICE_REINCLUDED for a known device).
 */
@WaitForCondition("persistent.data.loaded")
public class DeviceInclusionAcceptVerticle extends Verticle {

	/**
	 * Its body is what createAcceptMessage builds: the request as the "request" object and the
	 * wrapped key as binary "networkkey.wrapped".
	 */
	public static final String INCLUSION_ACCEPT_ADDRESS = "inclusion.accept";
	/**
	 * Its body must carry "device.id" (the SGTIN as hex) and "device.address", which must equal
	 * the address accept offered.
	 */
	public static final String INCLUSION_ACKNOWLEDGED_ADDRESS = "inclusion.acknowledged";

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceInclusionAcceptVerticle.class);

	/**
	 * Inclusions whose key went out and whose acknowledgement is awaited, by device id.
	 */
	private final Map<String, InclusionKeyServerRequestDTO> pendingInclusions = new HashMap<String, InclusionKeyServerRequestDTO>();
	/**
	 * Offered address per device id, kept in step with pendingInclusions: accept writes both
	 * entries and the acknowledgement handler removes both, so a second accept for the same device
	 * overwrites the earlier pair.
	 */
	private final Map<String, String> pendingAddresses = new HashMap<String, String>();

	@Override
	public void start() {
		super.start();
		vertx.eventBus().registerHandler(INCLUSION_ACCEPT_ADDRESS, new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> message) {
				// The key is used as it arrives, with no status check, unlike the key server path
				// below.
				accept(request(message.body()), message.body().getBinary("networkkey.wrapped"));
			}
		});
		vertx.eventBus().registerHandler("keyserver.reply", new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> message) {
				JsonObject reply = message.body().getObject("reply");
				// A missing reply, a status other than "OK" or a missing key all lead to reject,
				// which only publishes DEVICE_INCLUSION_REJECTED and records nothing pending.
				if (reply != null && "OK".equals(reply.getString("status")) && reply.getString("networkKeyEncrypted") != null) {
					accept(request(message.body()), ByteArrayUtils.getByteArray(reply.getString("networkKeyEncrypted")));
				} else {
					reject(request(message.body()));
				}
			}
		});
		vertx.eventBus().registerHandler(INCLUSION_ACKNOWLEDGED_ADDRESS, new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> message) {
				String deviceID = message.body().getString("device.id");
				// Both entries are removed before the address is compared, so an acknowledgement
				// with a wrong address still ends the pending inclusion and a later correct one
				// finds nothing.
				InclusionKeyServerRequestDTO request = pendingInclusions.remove(deviceID);
				String address = pendingAddresses.remove(deviceID);
				// The comparison is a case-sensitive string match; addresses from nextAddress are
				// upper-case hex.
				if (request != null && address != null && address.equals(message.body().getString("device.address"))) {
					include(request, address);
				}
			}
		});
	}

	/**
	 * Builds the body that the INCLUSION_ACCEPT_ADDRESS handler reads back with request() and
	 * getBinary.
	 */
	public static JsonObject createAcceptMessage(InclusionKeyServerRequestDTO request, byte[] wrappedNetworkKey) {
		JsonObject message = new JsonObject();
		message.putObject("request", request.toJson());
		message.putBinary("networkkey.wrapped", wrappedNetworkKey);
		return message;
	}

	/**
	 * Both accept handlers rebuild the DTO from the "request" sub-object, which must therefore be
	 * present in either message.
	 */
	private static InclusionKeyServerRequestDTO request(JsonObject message) {
		InclusionKeyServerRequestDTO request = new InclusionKeyServerRequestDTO();
		request.init(message.getObject("request"));
		return request;
	}

	private ShareableHMIPAccessPoint getAccessPoint(InclusionKeyServerRequestDTO request) {
		return vertx.sharedData().<String, ShareableHMIPAccessPoint>getMap("devicemanagement.hmip.accesspoints").get(
				request.getAccessPointId());
	}

	private Map<String, ShareableHMIPDevice> getDevices() {
		return vertx.sharedData().getMap("devicemanagement.hmip.devices");
	}

	/**
	 * Publishes the rejection on the request's access point with the hex SGTIN as device id.
	 */
	private void reject(InclusionKeyServerRequestDTO request) {
		String deviceID = ByteArrayUtils.getHexString(request.getJoiningDeviceSgtin());
		logger.info("SYSTEM: inclusion of {} rejected, no network key for it", deviceID);
		HMIPNetworkManagementHandler.publish(vertx, getAccessPoint(request), deviceID, BackendNotificationType.DEVICE_INCLUSION_REJECTED);
	}

	/**
	 * Sends the device its key and address; a known device keeps its address.
	 */
	private void accept(InclusionKeyServerRequestDTO request, byte[] wrappedNetworkKey) {
		ShareableHMIPAccessPoint accessPoint = getAccessPoint(request);
		String deviceID = ByteArrayUtils.getHexString(request.getJoiningDeviceSgtin());
		// A device already in the shared map is being re-included and keeps its old address
		// instead of taking a new one.
		ShareableHMIPDevice known = getDevices().get(deviceID);
		String address = known != null ? known.getAddress() : nextAddress(accessPoint);
		// Recorded before the frame goes out, so an acknowledgement that comes back quickly finds
		// the entries.
		pendingInclusions.put(deviceID, request);
		pendingAddresses.put(deviceID, address);

		// Payload layout: 12 bytes SGTIN, 3 bytes address, then the wrapped key; a 16-byte key
		// gives 31 bytes, with the key at offsets 15 to 30.
		byte[] data = new byte[12 + 3 + wrappedNetworkKey.length];
		System.arraycopy(request.getJoiningDeviceSgtin(), 0, data, 0, 12);
		// The six-hex-digit address string becomes the three address bytes.
		System.arraycopy(ByteArrayUtils.getByteArray(address), 0, data, 12, 3);
		System.arraycopy(wrappedNetworkKey, 0, data, 15, wrappedNetworkKey.length);
		// Sent with counter 0 and a receiver address of three zero bytes, from the access point's
		// own address.
		byte[] frame = HomeMaticIPFrameFactory.createFrame(FrameContentType.HM_IP_NETWORK_MANAGEMENT, (byte) 0, accessPoint.getAddress(),
				new byte[3], NetworkManagementMessageType.INCLUSION_KEY, data);
		// Written straight to the writer rather than through a transaction, so it has no timeout
		// or retry; without an acknowledgement the pending entries stay until the next accept for
		// that device.
		vertx.eventBus().send(HMIPWriterWorker.WRITER_ADDRESS, HMIPWriterWorker.createRadioMessage(accessPoint.getID(), frame));
	}

	/**
	 * The address after the highest one in use at the access point (its own included).
	 */
	private static String nextAddress(ShareableHMIPAccessPoint accessPoint) {
		// Starts from the access point's own address, so a new device never gets an address at or
		// below it.
		int highest = Integer.parseInt(ByteArrayUtils.getHexString(accessPoint.getAddress()), 16);
		for (ShareableHMIPDevice device : accessPoint.getDeviceMap().values()) {
			highest = Math.max(highest, Integer.parseInt(device.getAddress(), 16));
		}
		// Example: access point 001000 with devices at 001001 and 001005 gives a highest value of
		// 0x001005 and returns "001006".
		return String.format("%06X", highest + 1);
	}

	/**
	 * Called only after a matching acknowledgement; the address is the one accept offered.
	 */
	private void include(InclusionKeyServerRequestDTO request, String address) {
		final ShareableHMIPAccessPoint accessPoint = getAccessPoint(request);
		String deviceID = ByteArrayUtils.getHexString(request.getJoiningDeviceSgtin());
		ShareableHMIPDevice known = getDevices().get(deviceID);
		// A re-included device only gets its state set, is saved and is announced; no maps change
		// and no new device object is built.
		if (known != null) {
			known.setInclusionState(InclusionState.INCLUDED);
			vertx.eventBus().send("persistence.hmip", new PersistenceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
					deviceID).toJson());
			publishDevice(accessPoint, known, BackendNotificationType.DEVICE_REINCLUDED);
			return;
		}
		// The device type is looked up by type, manufacturer code and firmware version from the
		// request.
		DeviceType deviceType = HMIPNetworkManagementHandler.findDeviceType(vertx, request.getDeviceType(), request.getManufacturerCode(),
				request.getFirmwareVersion());
		final ShareableHMIPDevice device = new ShareableHMIPDevice(deviceID, (HMIPDeviceDescription) deviceType.getDeviceDescription(),
				address, request.getFirmwareVersion(), 0, (byte) 0, ListenerMode.fromValue(request.getListenerMode()), deviceType);
		device.setInclusionState(InclusionState.INCLUDED);
		device.setAccessPoint(accessPoint);
		// The device goes into three shared places: its access point's device map, the global
		// device map and the map from device id to access point id.
		accessPoint.getDeviceMap().put(deviceID, device);
		getDevices().put(deviceID, device);
		vertx.sharedData().<String, String>getMap("devicemanagement.hmip.device.accesspoint").put(deviceID, accessPoint.getID());
		logger.info("SYSTEM: device {} ({}) included with address {}", deviceID, deviceType.getLabel(), address);
		// The persistence command carries only the device id; DEVICE_INCLUDED is published from
		// the reply handler, so only after persistence answers, whatever the reply says.
		vertx.eventBus().send("persistence.hmip", new PersistenceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE,
				deviceID).toJson(), new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> reply) {
				publishDevice(accessPoint, device, BackendNotificationType.DEVICE_INCLUDED);
				// Only cyclic listeners get the default configuration, and only after the
				// announcement.
				if (device.getListenerMode().isCyclicListener()) {
					applyDefaultConfiguration(device);
				}
			}
		});
	}

	/**
	 * Lets the object model follow the default configuration of channel 0 (the cyclic timeout).
	 */
	private void applyDefaultConfiguration(ShareableHMIPDevice device) {
		// Channel 0 must exist; a channel type without a configuration description leaves the
		// device unchanged.
		ConfigurationDescription description = device.getChannel(0).getChannelDescription().getChannelTypeDescription()
				.getConfigurationDescription();
		if (description == null) {
			return;
		}
		JsonObject values = new JsonObject();
		// Every parameter's default value is put under its name; the change is then sent for
		// channel 0.
		for (ConfigurationParameter parameter : description.getParameters()) {
			values.putValue(parameter.getName(), parameter.getDefaultValue());
		}
		vertx.eventBus().send(DeviceConfigurationChanger.CONFIGURATION_CHANGED_ADDRESS,
				DeviceConfigurationChanger.createChangeMessage(device.getID(), 0, values));
	}

	/**
	 * Published to every listener with caller "event" and request id -1, as a list holding this
	 * one device.
	 */
	private void publishDevice(ShareableHMIPAccessPoint accessPoint, HMIPDevice device, BackendNotificationType type) {
		vertx.eventBus().publish("backend.notification.hmip", new AccessPointDevicesNotificationDTO(accessPoint.getID(), "event", -1, type,
				Collections.singletonList(createDeviceDTO(device))).toJson());
	}

	/**
	 * Combines the device type's label, id, manufacturer code and updatability with the
	 * description type, and the device's firmware versions and state names.
	 */
	public static DeviceDTO createDeviceDTO(HMIPDevice device) {
		DeviceTypeDTO deviceTypeDTO = new DeviceTypeDTO(device.getDeviceType().getLabel(), device.getDeviceType().getId(),
				device.getDeviceType().getManufacturerCode(), device.getDeviceType().isUpdatable(), device.getDeviceDescription().getType());
		return new DeviceDTO(device.getID(), deviceTypeDTO, device.getFirmwareVersion(), device.getAvailableFirmwareVersion(),
				device.getInclusionState().name(), device.getUpdateState().name());
	}
}
