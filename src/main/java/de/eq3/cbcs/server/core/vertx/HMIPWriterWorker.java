package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.server.core.devicemanagement.CoprocessorTask;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.io.IOException;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * Writes serial frames ({"accesspoint.id", "frame.data"} on "rf.out.hmip") to the comm device of
 * the access point.
 */
public class HMIPWriterWorker extends Verticle implements Handler<Message<JsonObject>> {

	public static final String WRITER_ADDRESS = "rf.out.hmip";

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPWriterWorker.class);

	@Override
	public void start() {
		super.start();
		vertx.eventBus().registerHandler(WRITER_ADDRESS, this);
	}

	@Override
	public void handle(Message<JsonObject> message) {
		String accessPointId = message.body().getString("accesspoint.id");
		ICommDevice commDevice = vertx.sharedData().<String, ICommDevice>getMap("localserver.hmip.trx.comm.adapter").get(accessPointId);
		if (commDevice == null) {
			logger.error("No comm device for access point {}", accessPointId);
			return;
		}
		try {
			commDevice.send(message.body().getBinary("frame.data"));
		} catch (IOException e) {
			logger.error("Could not write to access point " + accessPointId, e);
		}
	}

	/**
	 * The message that makes this worker send the radio frame through the access point.
	 */
	public static JsonObject createRadioMessage(String accessPointId, byte[] radioFrame) {
		byte[] payload = new byte[radioFrame.length + 1];
		payload[0] = CoprocessorTask.SerialFrameKind.RADIO;
		System.arraycopy(radioFrame, 0, payload, 1, radioFrame.length);
		return createWriteMessage(accessPointId, payload);
	}

	/**
	 * The message that makes this worker write the serial payload to the access point.
	 */
	public static JsonObject createWriteMessage(String accessPointId, byte[] payload) {
		JsonObject json = new JsonObject();
		json.putString("accesspoint.id", accessPointId);
		json.putBinary("frame.data", payload);
		return json;
	}
}
