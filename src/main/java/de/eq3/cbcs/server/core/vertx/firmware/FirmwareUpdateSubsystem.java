/*
 * Runs firmware updates of devices on request over the event bus and tracks their update state. An
 * "update" reads the image of the device's available firmware version from disk and queues one
 * transaction: each block of the image as an FW_BLOCK frame, then one FW_FINISH frame. Acks to
 * those frames move the state from TRANSFERRING_UPDATE to PERFORMING_UPDATE. A later report of the
 * device's firmware version sets the final state. A sleeping device waits in DO_UPDATE_PENDING
 * until it transmits, and a "cancel" can end that wait. Every state change goes through setState,
 * which both persists the device and publishes the new state.
 */
package de.eq3.cbcs.server.core.vertx.firmware;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.protocol.hmip.ApplicationMessageType;
import de.eq3.cbcs.protocol.hmip.FrameContentType;
import de.eq3.cbcs.server.core.devicemanagement.RadioTask;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.framehandling.HMIPNetworkManagementHandler;
import de.eq3.cbcs.server.core.vertx.DeviceInclusionAcceptVerticle;
import de.eq3.cbcs.server.core.vertx.backendhandler.DeviceSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * Runs firmware updates of devices ("firmware.update.subsystem"): the image of the available
 * version is sent in blocks by a transaction, then the device is told to finish; when it reports
 * its new firmware version the update is done. A sleeping device is updated when it next transmits.
 */
@WaitForCondition("persistent.data.loaded")
public class FirmwareUpdateSubsystem extends Verticle implements Handler<Message<JsonObject>> {

	/**
	 * Event bus address that handle is registered on in start, and that createCommand messages are
	 * sent to.
	 */
	public static final String FIRMWARE_UPDATE_ADDRESS = "firmware.update.subsystem";

	/**
	 * Bytes of image per FW_BLOCK frame; each frame adds a 3-byte header of update id and block
	 * number.
	 */
	static final int BLOCK_SIZE = 64;

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(FirmwareUpdateSubsystem.class);

	private DeviceSubcommandHandler deviceHandler;
	/**
	 * Counter for the id written into every frame of one update, starting at 1; as a byte, 127++
	 * wraps to -128.
	 */
	private byte nextUpdateID = 1;

	/**
	 * Registers the handler only after the device handler exists, so no command can arrive before
	 * it can be used.
	 */
	@Override
	public void start() {
		super.start();
		deviceHandler = new DeviceSubcommandHandler(vertx);
		vertx.eventBus().registerHandler(FIRMWARE_UPDATE_ADDRESS, this);
	}

	/**
	 * {"command": "update" | "cancel" | "info", "accesspoint.id", "device.id", "caller.id", "request.id",
	 * "device.version" (info)}
	 */
	@Override
	public void handle(Message<JsonObject> message) {
		JsonObject body = message.body();
		// The access point is looked up by id in the shared map, and the device is looked up in
		// that access point's device map.
		ShareableHMIPAccessPoint accessPoint = vertx.sharedData().<String, ShareableHMIPAccessPoint>getMap(
				"devicemanagement.hmip.accesspoints").get(body.getString("accesspoint.id"));
		ShareableHMIPDevice device = accessPoint == null ? null : accessPoint.getDeviceMap().get(body.getString("device.id"));
		// An unknown access point or device ends the command without any reply to the caller.
		if (device == null) {
			return;
		}
		String callerID = body.getString("caller.id");
		// Requests without an id carry -1 in the reply.
		int requestID = body.getInteger("request.id", -1);
		switch (body.getString("command")) {
		case "update":
			update(callerID, requestID, accessPoint, device);
			break;
		case "cancel":
			// Only a waiting sleeping-device update can be cancelled; in any other state nothing
			// changes, but the caller still gets an ACK.
			if (device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
				accessPoint.getTransactionManager().cancelPendingTransactions(device.getID());
				setState(accessPoint, device, HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
			}
			vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPoint.getID(), callerID, requestID,
					BackendNotificationType.RESPONSE_ACK).toJson());
			break;
		default:
			// "info" and any other command land here; a missing "device.version" reads as 0.
			updated(accessPoint, device, body.getInteger("device.version", 0));
			break;
		}
	}

	private void update(String callerID, int requestID, final ShareableHMIPAccessPoint accessPoint, final ShareableHMIPDevice device) {
		// The version is read once and is used for the file name, the delivering version and the
		// FW_FINISH frame.
		final int version = device.getAvailableFirmwareVersion();
		byte[] image;
		try {
			// The file name is the type id, manufacturer code and version, each as 4 hex digits,
			// e.g. 0x0102, 0x0003, 0x0105 give "0102_0003_0105.bin" in Firmware.Folder (default
			// "conf/firmware").
			image = Files.readAllBytes(new File(ServiceProperties.get("Firmware.Folder", "conf/firmware"), String.format("%04X_%04X_%04X.bin",
					device.getDeviceType().getId(), device.getDeviceType().getManufacturerCode(), version)).toPath());
		} catch (IOException e) {
			// If the image cannot be read, the caller gets a NAK and the device state is left
			// unchanged.
			logger.error("SYSTEM: no firmware image for " + device.getID(), e);
			vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPoint.getID(), callerID, requestID,
					BackendNotificationType.RESPONSE_NAK).toJson());
			return;
		}
		// Stored on the device and put into every frame, so all blocks and the finish frame of
		// this update carry the same id.
		final byte updateID = nextUpdateID++;
		device.setUpdateID(updateID);
		// updated compares the version the device later reports against this value.
		device.setDeliveringFirmwareVersion(version);
		ArrayList<Object> tasks = new ArrayList<Object>();
		// Splits the image into 64-byte blocks; e.g. 130 bytes give blocks 0, 1 and 2 with frames
		// of 67, 67 and 5 bytes. An empty image gives only the finish frame.
		for (int block = 0; block * BLOCK_SIZE < image.length; block++) {
			byte[] data = new byte[3 + Math.min(BLOCK_SIZE, image.length - block * BLOCK_SIZE)];
			data[0] = updateID;
			// The block number is sent big-endian in bytes 1 and 2.
			data[1] = (byte) (block >> 8);
			data[2] = (byte) block;
			System.arraycopy(image, block * BLOCK_SIZE, data, 3, data.length - 3);
			// Only the ack to block 0 moves the state to TRANSFERRING_UPDATE; the acks to later
			// blocks return an empty result.
			final boolean first = block == 0;
			tasks.add(new RadioTask(device.getID(), FrameContentType.HM_IP_APPLICATION, ApplicationMessageType.FW_BLOCK, data,
					ApplicationMessageType.ACK, new RadioTask.ResultBuilder() {
						@Override
						public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
							if (first) {
								setState(accessPoint, device, HMIPDeviceFirmwareUpdateState.TRANSFERRING_UPDATE);
							}
							return new JsonObject();
						}
					}));
		}
		// The finish frame carries the update id and the version big-endian; e.g. version 0x0105
		// gives bytes 0x01, 0x05.
		tasks.add(new RadioTask(device.getID(), FrameContentType.HM_IP_APPLICATION, ApplicationMessageType.FW_FINISH, new byte[] { updateID,
				(byte) (version >> 8), (byte) version }, ApplicationMessageType.ACK, new RadioTask.ResultBuilder() {
			@Override
			public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
				// Only this last ack answers the caller; the device now installs the image and
				// later reports its version through updated.
				setState(accessPoint, device, HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE);
				return new AccessPointNotificationDTO(accessPointId, callerId, requestId, BackendNotificationType.RESPONSE_ACK).toJson();
			}
		}));
		// A sleeping device is marked DO_UPDATE_PENDING before the transaction starts; only that
		// state can be cancelled by handle.
		if (device.getListenerMode().isNonPermanentListener()) {
			setState(accessPoint, device, HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING);
		}
		deviceHandler.startDeviceTransaction(accessPoint, device, tasks, callerID, requestID);
	}

	/**
	 * The device reports its firmware after a restart: an update that delivered this version is
	 * done; a version of another device type changes the device's type and description.
	 */
	private void updated(ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device, int version) {
		// A repeated report of the current version changes nothing.
		if (version == device.getFirmwareVersion()) {
			return;
		}
		if (version != device.getDeliveringFirmwareVersion()) {
			// A version other than the one delivered counts as a failed update, but it is still
			// taken as the device's firmware.
			device.incrementOtauErrorCount();
		}
		device.setFirmwareVersion(version);
		// The device type is looked up for the new version, so a firmware can turn the device into
		// another type.
		DeviceType deviceType = HMIPNetworkManagementHandler.findDeviceType(vertx, device.getDeviceType().getId(),
				device.getDeviceType().getManufacturerCode(), version);
		boolean typeChanged = deviceType != null && !deviceType.equals(device.getDeviceType());
		if (typeChanged) {
			device.updateDeviceTypeAndDescription(deviceType);
		}
		// Compares with the available version, e.g. reported 0x0104 with 0x0105 available gives
		// READY_FOR_UPDATE.
		setState(accessPoint, device, version < device.getAvailableFirmwareVersion() ? HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE
				: HMIPDeviceFirmwareUpdateState.UP_TO_DATE);
		// The re-inclusion notice is published after the state change, once the new type and
		// description are on the device.
		if (typeChanged) {
			vertx.eventBus().publish("backend.notification.hmip", new AccessPointDevicesNotificationDTO(accessPoint.getID(), "event", -1,
					BackendNotificationType.DEVICE_REINCLUDED, Collections.singletonList(DeviceInclusionAcceptVerticle.createDeviceDTO(device)))
					.toJson());
		}
	}

	/**
	 * Each state change triggers a save request to persistence and a notification with the
	 * device's current firmware version.
	 */
	private void setState(ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device, HMIPDeviceFirmwareUpdateState state) {
		device.setUpdateState(state);
		vertx.eventBus().send("persistence.hmip", new PersistenceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
				device.getID()).toJson());
		vertx.eventBus().publish("backend.notification.hmip", new DeviceUpdateStateNotificationDTO(accessPoint.getID(), device.getID(),
				"event", -1, BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED, state.name(), device.getFirmwareVersion()).toJson());
	}

	/**
	 * The message that hands a command to this subsystem.
	 */
	public static JsonObject createCommand(String command, String accessPointId, String deviceId, String callerId, int requestId) {
		// Builds the body handle reads; "device.version", which the default branch needs, is not
		// set here.
		JsonObject json = new JsonObject();
		json.putString("command", command);
		json.putString("accesspoint.id", accessPointId);
		json.putString("device.id", deviceId);
		json.putString("caller.id", callerId);
		json.putNumber("request.id", requestId);
		return json;
	}
}
