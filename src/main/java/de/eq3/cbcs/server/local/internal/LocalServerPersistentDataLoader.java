/*
 * Restores the stored devices at start. It asks persistence for all records, with a 30 s timeout
 * and up to 3 attempts. Each record is turned into a device with its link partners and put into
 * the shared device map. The stored access point id goes into a separate map, which adapter
 * initialization uses to assign the device. "persistent.data.loaded" is added when loading
 * succeeds or has finally failed, never while a retry is still pending.
 */
package de.eq3.cbcs.server.local.internal;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.CyclicTimeoutUpdateCommand;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.DeviceRecordUtil;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.contract.WaitForDeployment;

import java.util.Collections;
import java.util.Map;

import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * Loads the stored devices, with their link partners and access point ids, into the shared maps
 * at start, then adds "persistent.data.loaded" to "deployment.conditions".
 */
@WaitForDeployment("KryoPersistenceWorker")
public class LocalServerPersistentDataLoader extends Verticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServerPersistentDataLoader.class);

	@Override
	public void start() {
		// The attempt number starts at 1, which counts toward the limit of 3.
		requestDevices(1);
	}

	private void requestDevices(final int attempt) {
		JsonObject command = new PersistenceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_ALL, null).toJson();
		vertx.eventBus().sendWithTimeout("persistence.hmip", command, 30000, (AsyncResult<Message<JsonObject>> result) -> {
			JsonObject reply = result.succeeded() ? result.result().body() : null;
			// Only a reply with status "ok" is loaded; a timeout or any other status leads to a
			// retry.
			if (reply != null && "ok".equals(reply.getString("status"))) {
				restoreDevices(reply.getArray("devices"));
			} else if (attempt < 3) {
				logger.warn("SYSTEM: loading the stored devices failed ({}), retrying", result.succeeded() ? reply : result.cause());
				// Retries 1 s later; the return keeps the condition from being set before the
				// retry.
				vertx.setTimer(1000, timerId -> requestDevices(attempt + 1));
				return;
			} else {
				// After the third failure the server starts with no stored devices.
				logger.error("SYSTEM: loading the stored devices failed ({}), starting without them",
						result.succeeded() ? reply : result.cause());
			}
			// Set on success and on final failure, so the units waiting on this condition always
			// start.
			vertx.sharedData().getSet("deployment.conditions").add("persistent.data.loaded");
		});
	}

	private void restoreDevices(JsonArray storedDevices) {
		Map<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes = vertx.sharedData().getMap("devicemanagement.hmip.devicetypes");
		Map<String, ShareableHMIPDevice> devices = vertx.sharedData().getMap("devicemanagement.hmip.devices");
		Map<String, String> deviceAccessPoints = vertx.sharedData().getMap("devicemanagement.hmip.device.accesspoint");
		int count = 0;
		for (Object element : storedDevices) {
			JsonObject storedDevice = (JsonObject) element;
			Map<String, Object> record = storedDevice.getObject("record").toMap();
			ShareableHMIPDevice device = DeviceRecordUtil.createDevice(record, deviceTypes);
			// A device whose type is not known is skipped, so it appears in neither shared map.
			if (device == null) {
				logger.error("SYSTEM: stored device {} has an unknown device type {}/{} (firmware {}), not loaded",
						record.get(DeviceRecordUtil.DEVICE_ID), record.get("deviceType"), record.get("deviceManufacturer"),
						record.get("firmwareVersion"));
				continue;
			}
			for (Object partnerElement : storedDevice.getArray("linkPartners")) {
				JsonObject partner = (JsonObject) partnerElement;
				// A partner for a channel the device does not have is ignored, and a partner
				// already on the channel is not added twice.
				IChannel channel = device.getChannel(partner.getInteger("device.channel"));
				LinkPartner linkPartner = new LinkPartner(partner.getString("link.partner.id"),
						partner.getInteger("link.partner.channel"), LinkState.valueOf(partner.getString("link.state")));
				if (channel != null && !channel.getLinkPartners().contains(linkPartner)) {
					channel.getLinkPartners().add(linkPartner);
				}
			}
			// the flag follows the partners' states as they were stored
			device.updateLinkConfigPending();
			Object accessPointId = record.get(DeviceRecordUtil.ACCESS_POINT_ID);
			// The access point id is only mapped when it is a string; otherwise the first access
			// point to connect takes the device.
			if (accessPointId instanceof String) {
				deviceAccessPoints.put(device.getID(), (String) accessPointId);
			}
			devices.put(device.getID(), device);
			if (device.getListenerMode().isCyclicListener()) {
				// an incomplete change makes the command read the cyclic timeout from persistence
				new CyclicTimeoutUpdateCommand(vertx, device.getID(), 0,
						Collections.<String, Object>singletonMap("CYCLIC_INFO_MSG_DIS", null)).executeCommand();
			}
			// Only devices that were put into the map are counted.
			count++;
		}
		logger.info("SYSTEM: {} stored devices loaded", count);
	}
}
