/*
 * Carries a firmware loader command over the event bus as JSON; it holds only the command type,
 * which travels by its constant name.
 */
package de.eq3.cbcs.server.core.vertx.dto.fwloader;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/**
 * A command to the firmware update loader on "firmware.update.loader.command".
 */
public class FirmwareLoaderBaseCommandDTO extends AbstractDataTransferObject {

	private FirmwareLoaderCommandType commandType;

	public FirmwareLoaderBaseCommandDTO() {
	}

	public FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType commandType) {
		this.commandType = commandType;
	}

	public FirmwareLoaderCommandType getCommandType() {
		return commandType;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		String type = json.getString("fwloader.command");
		// An absent key gives null, but a name that is no constant makes valueOf throw
		// IllegalArgumentException.
		commandType = type == null ? null : FirmwareLoaderCommandType.valueOf(type);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		// The command type must be set before this call, since name() is called on it.
		json.putString("fwloader.command", commandType.name());
		return json;
	}
}
