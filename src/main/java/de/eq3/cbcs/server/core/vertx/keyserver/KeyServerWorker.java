/*
 * Bridges inclusion to the key server: each request message on "keyserver.request" starts a
 * KeyServerOperation. When that operation finishes, it calls this worker back as its Observer.
 * update then packs the original request and the key server's reply into one message. That message
 * is sent point-to-point to "keyserver.reply".
 */
package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.util.Observable;
import java.util.Observer;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * Takes inclusion requests ({@link InclusionKeyServerRequestDTO} on "keyserver.request"), asks the
 * key server for the device's network key, and passes each reply on to the inclusion
 * ("keyserver.reply": the request under "request", the key server's reply under "reply").
 */
public class KeyServerWorker extends Verticle implements Handler<Message<JsonObject>>, Observer {

	public static final String KEYSERVER_REQUEST_ADDRESS = "keyserver.request";
	public static final String KEYSERVER_REPLY_ADDRESS = "keyserver.reply";

	@Override
	public void start() {
		super.start();
		vertx.eventBus().registerHandler(KEYSERVER_REQUEST_ADDRESS, this);
	}

	/**
	 * The body is decoded into the request DTO, and that same DTO is passed on so it comes back
	 * with the reply.
	 */
	@Override
	public void handle(Message<JsonObject> message) {
		InclusionKeyServerRequestDTO request = new InclusionKeyServerRequestDTO();
		request.init(message.body());
		// Each request gets its own operation, with this worker as the observer that update is
		// called on.
		new KeyServerOperation(vertx, this).execute(request.getAccessPointId(), request.getAccessPointNonce(),
				request.getJoiningDeviceSgtin(), request.getJoiningDeviceNonce(), request.getJoiningDeviceMIC(),
				request.getNetworkKeyEncrypted(), request.getNetworkKeyMIC(), request.getFirmwareVersion(), request);
	}

	@Override
	public void update(Observable observable, Object argument) {
		// The argument is always expected to be a reply container; update does no type check.
		KeyServerReplyAndInclusionDataContainer container = (KeyServerReplyAndInclusionDataContainer) argument;
		JsonObject reply = new JsonObject();
		reply.putObject("request", container.getInclusionRequest().toJson());
		reply.putObject("reply", container.getKeyServerReply());
		// The device id is the joining device's SGTIN as a hex string, taken from the original
		// request.
		reply.putString("device.id", ByteArrayUtils.getHexString(container.getInclusionRequest().getJoiningDeviceSgtin()));
		vertx.eventBus().send(KEYSERVER_REPLY_ADDRESS, reply);
	}
}
