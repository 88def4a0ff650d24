/*
 * Finishes the start once the access points are initialized and the backend command handler is
 * deployed. It first tells the firmware loader to load all firmware. It then goes through the
 * stored devices that are assigned to an access point and still have a transmission pending. For
 * each such device it sends the matching backend commands again, with caller "pending" and request
 * -1.
 */
package de.eq3.cbcs.server.local.internal;

import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.contract.WaitForDeployment;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * The last unit of the start: once the access points are up, the firmware update loader reads the
 * deployed firmware, and what stored devices still have to be sent (configuration, links,
 * exclusion, firmware update) is asked for again, so it goes out as before the restart.
 */
@WaitForCondition("accesspoints.initialized")
@WaitForDeployment("BackendCommandHandler")
public class LocalServerSubsequentActions extends Verticle {

	@Override
	public void start() {
		super.start();
		// The loader command is sent before the device commands.
		vertx.eventBus().send("firmware.update.loader.command",
				new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL).toJson());
		for (ShareableHMIPDevice device : vertx.sharedData().<String, ShareableHMIPDevice>getMap("devicemanagement.hmip.devices").values()) {
			// Devices not assigned to a connected access point are skipped.
			if (device.getAccessPoint() != null && device.isAnyTransmissionPending()) {
				resendPendingTransmissions(device, device.getAccessPoint().getID());
			}
		}
	}

	private void resendPendingTransmissions(ShareableHMIPDevice device, String accessPointId) {
		// A pending exclusion is the only command sent for its device; configuration, links and
		// updates are not resent.
		if (device.getInclusionState() == InclusionState.TO_BE_EXCLUDED) {
			send(new DeviceExclusionCommandDTO(BackendCommandType.DEVICE_EXCLUDE, accessPointId, device.getID(), false, 0, "pending", -1)
					.toJson());
			return;
		}
		for (IChannel channel : device.getChannelList()) {
			// The configuration flag is per device, so a restore is sent for each channel; e.g. 3
			// channels give 3 DEVICE_CONFIG_RESTORE commands.
			if (device.isDeviceConfigPending()) {
				send(new DeviceChannelCommandDTO(BackendCommandType.DEVICE_CONFIG_RESTORE, accessPointId, device.getID(), channel.getIndex(),
						"pending", -1).toJson());
			}
			for (LinkPartner partner : channel.getLinkPartners()) {
				// A TO_BE_REMOVED link is sent as LINK_REMOVE; any other non-established state is
				// sent as LINK_CREATE.
				if (partner.getState() != LinkState.ESTABLISHED) {
					send(new LinkCommandDTO(partner.getState() == LinkState.TO_BE_REMOVED ? BackendCommandType.LINK_REMOVE
							: BackendCommandType.LINK_CREATE, accessPointId, device.getID(), channel.getIndex(), new LinkPartnerDTO(
							partner.getDeviceId(), partner.getChannelIndex()), "pending", -1).toJson());
				}
			}
		}
		// A sleeping device's update that was still waiting is requested again, which starts a new
		// transfer.
		if (device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
			send(new DeviceCommandDTO(BackendCommandType.DEVICE_DO_UPDATE, accessPointId, device.getID(), "pending", -1).toJson());
		}
	}

	/**
	 * Commands are sent point-to-point to the backend command handler, not published.
	 */
	private void send(JsonObject command) {
		vertx.eventBus().send("backend.command.hmip", command);
	}
}
