/*
 * Carries one received radio frame over the event bus as JSON: the access point id, the raw frame
 * bytes and a timestamp. init reads these and toJson writes them under the same keys, each after
 * the base class's own keys.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/**
 * A radio frame received by an access point, as it is published on "rf.in.hmip".
 */
public class IncomingFrameDTO extends AbstractDataTransferObject {

	private String accessPointId;
	private byte[] frameData;
	private long timeStamp;

	public IncomingFrameDTO() {
	}

	/**
	 * The frame bytes are stored as the given array, not as a copy.
	 */
	public IncomingFrameDTO(String accessPointId, byte[] frameData, long timeStamp) {
		this.accessPointId = accessPointId;
		this.frameData = frameData;
		this.timeStamp = timeStamp;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	public byte[] getFrameData() {
		return frameData;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		accessPointId = json.getString("accesspoint.id");
		frameData = json.getBinary("frame.data");
		// A message without a timestamp reads as 0.
		timeStamp = json.getLong("frame.timestamp", 0L);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.putString("accesspoint.id", accessPointId);
		json.putBinary("frame.data", frameData);
		json.putNumber("frame.timestamp", timeStamp);
		return json;
	}
}
