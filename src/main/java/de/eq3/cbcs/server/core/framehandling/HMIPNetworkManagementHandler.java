/*
 * Dispatches network management frames by message type. An inclusion request is always announced.
 * It is then rejected, or queued as a high-priority transaction holding one coprocessor task whose
 * result goes either to the inclusion accept verticle or to the key server. An inclusion
 * acknowledgement is forwarded with the device id and sender address. A device info frame passes
 * the reported firmware version to the firmware update subsystem. Other types are only logged.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.NetworkManagementMessageType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionRequestFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.CoprocessorTask;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.DeviceInclusionAcceptVerticle;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.firmware.FirmwareUpdateSubsystem;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerWorker;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import java.util.ArrayList;
import java.util.Arrays;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.json.JsonObject;

/**
 * Handles the network management frames that devices send to an access point: inclusion requests
 * (checked against the inclusion mode, the whitelist and the known device types, then the network
 * key is obtained for the device), inclusion acknowledgements and the firmware version a device
 * reports after a restart.
 */
public final class HMIPNetworkManagementHandler {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPNetworkManagementHandler.class);

	private HMIPNetworkManagementHandler() {
	}

	public static void handleNetworkManagementFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame, Vertx vertx) {
		switch (frame.getMessageType()) {
		case NetworkManagementMessageType.INCLUSION_REQUEST:
			handleInclusionRequest(accessPoint, new InclusionRequestFrame(frame), vertx);
			break;
		case NetworkManagementMessageType.INCLUSION_ACK:
			JsonObject acknowledgement = new JsonObject();
			// The first 12 payload bytes form the device id. Arrays.copyOf pads a shorter payload
			// with zero bytes instead of failing.
			acknowledgement.putString("device.id", ByteArrayUtils.getHexString(Arrays.copyOf(frame.getPayload(), 12)));
			acknowledgement.putString("device.address", ByteArrayUtils.getHexString(frame.getHeader().getSenderAddress()));
			vertx.eventBus().send(DeviceInclusionAcceptVerticle.INCLUSION_ACKNOWLEDGED_ADDRESS, acknowledgement);
			break;
		case NetworkManagementMessageType.DEVICE_INFO:
			// Device info from an address the access point does not know is dropped without a log.
			ShareableHMIPDevice device = accessPoint.getDeviceByAddress(ByteArrayUtils.getHexString(frame.getHeader().getSenderAddress()));
			if (device != null) {
				JsonObject info = FirmwareUpdateSubsystem.createCommand("info", accessPoint.getID(), device.getID(), "event", -1);
				// The first two payload bytes form a big-endian 16-bit version. Masking with 0xFF
				// stops sign extension: bytes 0x01 and 0x82 give 0x0182 = 386, where an unmasked
				// 0x82 would be negative.
				info.putNumber("device.version", ((frame.getPayload()[0] & 0xFF) << 8) | (frame.getPayload()[1] & 0xFF));
				vertx.eventBus().send(FirmwareUpdateSubsystem.FIRMWARE_UPDATE_ADDRESS, info);
			}
			break;
		default:
			logger.debug("AP {}: network management frame {} from {} ignored", accessPoint.getID(), frame.getMessageType(),
					ByteArrayUtils.getHexString(frame.getHeader().getSenderAddress()));
			break;
		}
	}

	private static void handleInclusionRequest(ShareableHMIPAccessPoint accessPoint, InclusionRequestFrame request, Vertx vertx) {
		String deviceID = ByteArrayUtils.getHexString(request.getDeviceId());
		// Published before any check, so every request gets this notification, and a rejected one
		// gets a second one.
		publish(vertx, accessPoint, deviceID, BackendNotificationType.DEVICE_INCLUSION_REQUESTED);

		InclusionMetadata whiteListEntry = accessPoint.getInclusionWhiteListEntry(deviceID);
		InclusionMode mode = accessPoint.getInclusionMode();
		// Any mode other than OFF and LIST needs no whitelist entry. The device-type lookup runs
		// last and only when the mode allows the request, because the || short-circuits.
		if (mode == InclusionMode.MODE_OFF || (mode == InclusionMode.MODE_LIST && whiteListEntry == null)
				|| findDeviceType(vertx, request.getDeviceType(), request.getManufacturerCode(), request.getFirmwareVersion()) == null) {
			logger.info("AP {}: inclusion of {} rejected (mode {})", accessPoint.getID(), deviceID, mode);
			publish(vertx, accessPoint, deviceID, BackendNotificationType.DEVICE_INCLUSION_REJECTED);
			return;
		}

		// Final so that both anonymous result builders can capture it. It carries the request's
		// nonce and MIC into either key route.
		final InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO(accessPoint.getID(), request.getDeviceId(),
				request.getDeviceType(), request.getManufacturerCode(), request.getFirmwareVersion(), request.getListenerMode().getValue(),
				request.getNonce(), request.getMic());
		CoprocessorTask task;
		// Only a whitelist entry with the device-local key mode uses the coprocessor's wrapping.
		// No entry, or any other key mode, goes through the key server.
		if (whiteListEntry != null && whiteListEntry.getKeyMode() == InclusionKeyMode.VIA_DEVICE_LOCAL_KEY) {
			// the device's own key is known: the coprocessor wraps the network key with it
			task = new CoprocessorTask(CoprocessorTask.WRAP_NETWORK_KEY, whiteListEntry.getKey(), new CoprocessorTask.ResultBuilder() {
				@Override
				public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
					return DeviceInclusionAcceptVerticle.createAcceptMessage(requestDTO, answerData);
				}
			}, DeviceInclusionAcceptVerticle.INCLUSION_ACCEPT_ADDRESS);
		} else {
			// the key server wraps the network key for the device
			task = new CoprocessorTask(CoprocessorTask.GET_NETWORK_KEY, new byte[0], new CoprocessorTask.ResultBuilder() {
				@Override
				public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
					// The coprocessor answer is split at offsets 0, 8 and 24 into pieces of 8, 16
					// and 4 bytes. These are stored on the captured DTO before it is serialised.
					requestDTO.setNetworkKeyData(Arrays.copyOfRange(answerData, 0, 8), Arrays.copyOfRange(answerData, 8, 24),
							Arrays.copyOfRange(answerData, 24, 28));
					return requestDTO.toJson();
				}
			}, KeyServerWorker.KEYSERVER_REQUEST_ADDRESS);
		}
		ArrayList<Object> tasks = new ArrayList<Object>();
		tasks.add(task);
		// The subsystem is started only when the transaction manager accepted the single-task
		// transaction.
		if (accessPoint.getTransactionManager().addTransaction(new Transaction(tasks, TransactionPriority.HIGH, "inclusion"))) {
			vertx.eventBus().send("transaction.subsystem.start", accessPoint.getID());
		}
	}

	/**
	 * @return the device type of that id, manufacturer and firmware version, or null when the
	 *         server does not know it
	 */
	public static DeviceType findDeviceType(Vertx vertx, int deviceType, int manufacturerCode, int firmwareVersion) {
		// Device types are shared under a key of type id and manufacturer. An unknown pair yields
		// null, which is then handed to the version lookup.
		ShareableDeviceTypeList types = vertx.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList>getMap(
				"devicemanagement.hmip.devicetypes").get(new DeviceTypeMapKey(deviceType, manufacturerCode));
		return DeviceType.findDeviceTypeByVersion(types, firmwareVersion);
	}

	public static void publish(Vertx vertx, ShareableHMIPAccessPoint accessPoint, String deviceID, BackendNotificationType type) {
		// Published rather than sent, so every handler on the address receives it, with "event"
		// and -1 as the application handler uses.
		vertx.eventBus().publish("backend.notification.hmip",
				new DeviceNotificationDTO(accessPoint.getID(), deviceID, "event", -1, type).toJson());
	}
}
