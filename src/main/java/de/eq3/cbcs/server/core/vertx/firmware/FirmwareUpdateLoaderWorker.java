/*
 * Waits for the LOAD_ALL command on the event bus, then scans the configured firmware folder and
 * compares the newest file version per device type and manufacturer with each device in the shared
 * device map. Each device that gets a newer version is changed in place and saved through a
 * SAVE_DEVICE command to the persistence address. All such devices go into one
 * DEVICE_READY_FOR_UPDATE notification published to the backend.
 */
package de.eq3.cbcs.server.core.vertx.firmware;

import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.DeviceInclusionAcceptVerticle;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * Reads the firmware folder on FIRMWARE_UPDATE_COMMAND_LOAD_ALL ("firmware.update.loader.command").
 * A firmware file is named &lt;device type&gt;_&lt;manufacturer&gt;_&lt;version&gt;.bin, each four
 * hex digits, e.g. 0101_0001_0102.bin. Updatable devices of that type with an older firmware get
 * the newest version as available firmware and are published as DEVICE_READY_FOR_UPDATE.
 */
public class FirmwareUpdateLoaderWorker extends Verticle implements Handler<Message<JsonObject>> {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(FirmwareUpdateLoaderWorker.class);

	/**
	 * matches() needs the whole file name to fit, so other files in the folder are skipped; four
	 * hex digits give at most 0xFFFF, so parsing cannot overflow an int.
	 */
	private static final Pattern FIRMWARE_FILE = Pattern.compile("([0-9A-Fa-f]{4})_([0-9A-Fa-f]{4})_([0-9A-Fa-f]{4})\\.bin");

	private File firmwareFolder;

	@Override
	public void start() {
		super.start();
		firmwareFolder = new File(getContainer().config().getString("firmware.folder", "conf/firmware"));
		vertx.eventBus().registerHandler("firmware.update.loader.command", this);
	}

	@Override
	public void handle(Message<JsonObject> message) {
		FirmwareLoaderBaseCommandDTO command = new FirmwareLoaderBaseCommandDTO();
		command.init(message.body());
		// A missing command type is ignored, and no reply is sent in any case.
		if (command.getCommandType() == FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL) {
			loadAll();
		}
	}

	private void loadAll() {
		File[] files = firmwareFolder.listFiles();
		// listFiles returns null when the path is missing, is not a directory or cannot be read,
		// so the scan stops here.
		if (files == null) {
			logger.warn("SYSTEM: firmware folder {} not found", firmwareFolder);
			return;
		}
		List<DeviceDTO> readyDevices = new ArrayList<DeviceDTO>();
		String accessPointId = null;
		for (ShareableHMIPDevice device : vertx.sharedData().<String, ShareableHMIPDevice>getMap("devicemanagement.hmip.devices").values()) {
			int newest = findNewestVersion(files, device.getDeviceType().getId(), device.getDeviceType().getManufacturerCode());
			// A device is skipped when its type is not updatable or when no file is newer than its
			// firmware; newest is 0 without a matching file. It is also skipped when that version
			// was already set as available, so a repeated LOAD_ALL does not announce it twice.
			if (!device.getDeviceType().isUpdatable() || newest <= device.getFirmwareVersion()
					|| newest == device.getAvailableFirmwareVersion()) {
				continue;
			}
			device.setAvailableFirmwareVersion(newest);
			device.setUpdateState(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
			vertx.eventBus().send("persistence.hmip", new PersistenceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
					device.getID()).toJson());
			readyDevices.add(DeviceInclusionAcceptVerticle.createDeviceDTO(device));
			if (device.getAccessPoint() != null) {
				// The notification carries the access point of the last ready device that has one,
				// or null if none has.
				accessPointId = device.getAccessPoint().getID();
			}
		}
		logger.info("SYSTEM: firmware folder read, {} devices ready for update", readyDevices.size());
		if (!readyDevices.isEmpty()) {
			vertx.eventBus().publish("backend.notification.hmip", new AccessPointDevicesNotificationDTO(accessPointId, "event", -1,
					BackendNotificationType.DEVICE_READY_FOR_UPDATE, readyDevices).toJson());
		}
	}

	/**
	 * @return the newest version among the files for the type, 0 if there is none
	 */
	static int findNewestVersion(File[] files, int deviceType, int manufacturer) {
		// Example: for type 0x0101 and manufacturer 0x0001, the files 0101_0001_0102.bin and
		// 0101_0001_0200.bin give 0x0200, which is 512, while 0102_0001_0300.bin is ignored.
		int newest = 0;
		for (File file : files) {
			Matcher matcher = FIRMWARE_FILE.matcher(file.getName());
			if (matcher.matches() && Integer.parseInt(matcher.group(1), 16) == deviceType
					&& Integer.parseInt(matcher.group(2), 16) == manufacturer) {
				newest = Math.max(newest, Integer.parseInt(matcher.group(3), 16));
			}
		}
		return newest;
	}
}
