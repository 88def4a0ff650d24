package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.protocol.hmip.FrameContentType;

import org.vertx.java.core.json.JsonObject;

/**
 * One radio frame to a device within a transaction, done when the device answers with the
 * expected message type. When it is the last task, the result builder turns the answer (the
 * payload after the message type) into the notification for the transaction's caller.
 */
public class RadioTask {

	/**
	 * Builds the answer to the transaction's caller from the device's answer.
	 */
	public interface ResultBuilder {
		JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData);
	}

	private final String deviceId;
	private final FrameContentType contentType;
	private final byte messageType;
	private final byte[] data;
	private final byte answerType;
	private final ResultBuilder resultBuilder;
	private byte[] receiverAddress;

	public RadioTask(String deviceId, FrameContentType contentType, byte messageType, byte[] data, byte answerType,
			ResultBuilder resultBuilder) {
		this.deviceId = deviceId;
		this.contentType = contentType;
		this.messageType = messageType;
		this.data = data;
		this.answerType = answerType;
		this.resultBuilder = resultBuilder;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public FrameContentType getContentType() {
		return contentType;
	}

	public byte getMessageType() {
		return messageType;
	}

	public byte[] getData() {
		return data;
	}

	public byte getAnswerType() {
		return answerType;
	}

	public ResultBuilder getResultBuilder() {
		return resultBuilder;
	}

	/**
	 * The address the frame goes to when it is not the device's own (a deviant address), else null.
	 */
	public byte[] getReceiverAddress() {
		return receiverAddress;
	}

	public void setReceiverAddress(byte[] receiverAddress) {
		this.receiverAddress = receiverAddress;
	}
}
