/*
 * Sends one device-inclusion request to the key server gateway over HTTP(S) and passes the answer
 * to an Observer. execute hex-encodes the byte arrays into a JSON object, opens a fresh client
 * configured from ServiceProperties, and POSTs the JSON to /ccm/gateway. When the full response
 * body arrives, the inner ReplyHandler parses it as JSON, wraps it with the stored request DTO in
 * a KeyServerReplyAndInclusionDataContainer and notifies the observer given to the constructor.
 * The reply is handled asynchronously, after execute has returned.
 */
package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.util.Observable;
import java.util.Observer;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.http.HttpClient;
import org.vertx.java.core.http.HttpClientRequest;
import org.vertx.java.core.http.HttpClientResponse;
import org.vertx.java.core.json.JsonObject;

/**
 * Helper class to start an http(s) connection to the frontend and hand over data to the observer
 */
public class KeyServerOperation implements KeyServerInterfaceDefinition {

	static IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(KeyServerOperation.class);
	
	private Vertx vertx;
	private Observer observer;
	/**
	 * Set by each execute call but read only when a reply arrives, so a reply is paired with the
	 * DTO from the most recent execute on this instance.
	 */
	private InclusionKeyServerRequestDTO requestDTO;
	
	public KeyServerOperation(Vertx vertxInstance, Observer observer) {
		vertx = vertxInstance;
		this.observer = observer;
	}
	
	@Override
	public void execute(String accessPointID, byte[] accessPointNonce,
			byte[] joiningDeviceID, byte[] joiningDeviceNonce,
			byte[] joiningDeviceMIC, byte[] networkKeyEncrypted,
			byte[] networkKeyMIC, int firmwareVersion, InclusionKeyServerRequestDTO requestDTO) {
		
		this.requestDTO = requestDTO;
		
		JsonObject keyServerCommunicationObject = new JsonObject();
		
		// Every byte array is sent as a hex string under a fixed key; accessPointID goes as given
		// and the firmware version as a JSON number.
		keyServerCommunicationObject.putString("accessPointID", accessPointID);
		keyServerCommunicationObject.putString("accessPointNonce", ByteArrayUtils.getHexString(accessPointNonce));
		keyServerCommunicationObject.putString("joiningDeviceID", ByteArrayUtils.getHexString(joiningDeviceID));
		keyServerCommunicationObject.putString("joiningDeviceNonce", ByteArrayUtils.getHexString(joiningDeviceNonce));
		keyServerCommunicationObject.putString("joiningDeviceMIC", ByteArrayUtils.getHexString(joiningDeviceMIC));
		keyServerCommunicationObject.putString("networkKeyEncrypted", ByteArrayUtils.getHexString(networkKeyEncrypted));
		keyServerCommunicationObject.putString("networkKeyMIC", ByteArrayUtils.getHexString(networkKeyMIC));
		keyServerCommunicationObject.putNumber("joiningDeviceFirmwareVersion", firmwareVersion);
		
		// A new client is created per call and is closed only from the body handler below.
		final HttpClient httpClient = vertx.createHttpClient();
		// Connection settings come from ServiceProperties; when the keys are absent, SSL is off
		// and the port is 8181.
		httpClient.setSSL(ServiceProperties.getBool("KeyServer.Gateway.SSL.Enabled", false));
		httpClient.setHost(ServiceProperties.get("KeyServer.Gateway.URL","keyserver-gateway.example"));
		httpClient.setPort(ServiceProperties.getInt("KeyServer.Gateway.Port",8181));
		
		
		// Created before the request so the response callback can capture it; its constructor
		// registers the observer.
		final ReplyHandler replyHandler = new ReplyHandler(observer);
		
		
		HttpClientRequest request = httpClient.post("/ccm/gateway", new Handler<HttpClientResponse>() {
			public void handle(HttpClientResponse resp) {
				// Called once with the whole response body; the client is closed after the reply
				// has been handled.
				resp.bodyHandler(new Handler<Buffer>() {
					public void handle(Buffer body) {
						replyHandler.handle(body);
						httpClient.close();
					}
				});
			}
		});
		
		
		Buffer writeBuffer = new Buffer();
		writeBuffer.appendString(keyServerCommunicationObject.encode());
		// Chunked transfer encoding lets the body be written without a Content-Length header;
		// end() sends the final chunk and completes the request.
		request.setChunked(true);
		request.write(writeBuffer);
		request.end();
		
	    logger.debug("AP {}: send data to Frontend Server (jdID {}) at {}:{}", accessPointID, ByteArrayUtils.getHexString(joiningDeviceID), httpClient.getHost(), httpClient.getPort());
		
	}
	
	/**
	 * Bridges the Vert.x buffer callback to java.util.Observable. The received body is parsed as a
	 * JSON reply and handed on with the stored request.
	 */
	class ReplyHandler extends Observable implements Handler<Buffer>{
		public ReplyHandler(Observer observer) {
			this.addObserver(observer);
		}
		@Override
		public void handle(Buffer data) {
		    logger.debug("AP {}: received response from Frontend Server (jdID {})", requestDTO.getAccessPointId(), ByteArrayUtils.getHexString(requestDTO.getJoiningDeviceSgtin()));
			
			// The bytes are decoded with the platform default charset and must form a JSON object;
			// if they do not, the JsonObject constructor throws and no observer is notified.
			JsonObject keyServerReply = new JsonObject(new String(data.getBytes()));
			KeyServerReplyAndInclusionDataContainer container = new KeyServerReplyAndInclusionDataContainer(keyServerReply, requestDTO);
			// Observable.notifyObservers does nothing unless the changed flag is set, so
			// setChanged must come first; notifyObservers clears the flag again.
			setChanged();
			notifyObservers(container); 		
		}
	};
	
}
