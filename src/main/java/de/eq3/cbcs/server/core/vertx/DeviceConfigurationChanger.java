/*
 * Listens on the change address once started. Each message is turned into a
 * CyclicTimeoutUpdateCommand for the given device, channel and values, which is executed at once.
 * createChangeMessage builds a body with exactly the keys that handle reads.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.server.core.devicemanagement.CyclicTimeoutUpdateCommand;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * Applies changed channel configuration ({"device.id", "device.channel", "device.parameters.values"}
 * on "device.configuration.changed") to the object model.
 */
@WaitForCondition("persistent.data.loaded")
public class DeviceConfigurationChanger extends Verticle implements Handler<Message<JsonObject>> {

	public static final String CONFIGURATION_CHANGED_ADDRESS = "device.configuration.changed";

	@Override
	public void start() {
		// The verticle's own start runs before the handler is registered on the event bus.
		super.start();
		vertx.eventBus().registerHandler(CONFIGURATION_CHANGED_ADDRESS, this);
	}

	/**
	 * The message that makes this unit apply changed values of a channel.
	 */
	public static JsonObject createChangeMessage(String deviceId, int channelIndex, JsonObject values) {
		JsonObject changed = new JsonObject();
		changed.putString("device.id", deviceId);
		changed.putNumber("device.channel", channelIndex);
		changed.putObject("device.parameters.values", values);
		return changed;
	}

	@Override
	public void handle(Message<JsonObject> message) {
		JsonObject body = message.body();
		JsonObject values = body.getObject("device.parameters.values");
		// A missing channel defaults to 0 and missing values to an empty map. No reply is sent
		// back to the message.
		new CyclicTimeoutUpdateCommand(vertx, body.getString("device.id"), body.getInteger("device.channel", 0),
				values == null ? new JsonObject().toMap() : values.toMap()).executeCommand();
	}
}
