package de.eq3.cbcs.server.local.internal;

import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import org.vertx.java.platform.Verticle;

/**
 * The last unit of the start: once the access points are up, the firmware update loader reads the
 * deployed firmware.
 */
@WaitForCondition("accesspoints.initialized")
public class LocalServerSubsequentActions extends Verticle {

	@Override
	public void start() {
		super.start();
		vertx.eventBus().send("firmware.update.loader.command",
				new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL).toJson());
	}
}
