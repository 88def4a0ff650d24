package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import org.vertx.java.core.json.JsonObject;

/**
 * One command to the access point's coprocessor within a transaction. Its answer carries the same
 * command byte. When it is the last task, the transaction's caller is told resultType, and the
 * answer data are handed to the result builder, if there is one.
 */
public class CoprocessorTask {

	/**
	 * Builds the answer to the transaction's caller from the coprocessor's answer data.
	 */
	public interface ResultBuilder {
		JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData);
	}

	public static final byte GET_ID = 0x01;
	public static final byte GET_FIRMWARE = 0x02;
	public static final byte FACTORY_RESET = 0x03;
	public static final byte GET_DUTY_CYCLE = 0x04;
	public static final byte GET_DEFAULT_IP = 0x05;
	public static final byte ADD_LINK_PARTNER = 0x06;
	public static final byte GET_ADDRESS = 0x07;
	public static final byte GET_NETWORK_KEY = 0x08;
	public static final byte WRAP_NETWORK_KEY = 0x09;

	private final byte command;
	private final byte[] data;
	private final ResultBuilder resultBuilder;
	private final String resultAddress;

	public CoprocessorTask(byte command, byte[] data, ResultBuilder resultBuilder) {
		this(command, data, resultBuilder, "backend.notification.hmip");
	}

	/**
	 * A task whose result is sent to resultAddress instead of being published as a backend
	 * notification.
	 */
	public CoprocessorTask(byte command, byte[] data, ResultBuilder resultBuilder, String resultAddress) {
		this.command = command;
		this.data = data;
		this.resultBuilder = resultBuilder;
		this.resultAddress = resultAddress;
	}

	public byte getCommand() {
		return command;
	}

	/**
	 * The serial payload: kind COMMAND, the command, its data.
	 */
	public byte[] toPayload() {
		byte[] payload = new byte[2 + data.length];
		payload[0] = SerialFrameKind.COMMAND;
		payload[1] = command;
		System.arraycopy(data, 0, payload, 2, data.length);
		return payload;
	}

	public ResultBuilder getResultBuilder() {
		return resultBuilder;
	}

	public String getResultAddress() {
		return resultAddress;
	}

	/**
	 * Kinds of serial frames between server and coprocessor.
	 */
	public static final class SerialFrameKind {
		public static final byte COMMAND = 0x01;
		public static final byte ANSWER = 0x02;
		public static final byte EVENT = 0x03;
		public static final byte RADIO = 0x04;

		private SerialFrameKind() {
		}
	}

	/**
	 * The plain acknowledgement, for tasks whose answer carries nothing the caller needs.
	 */
	public static final ResultBuilder ACK = new ResultBuilder() {
		@Override
		public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
			return new AccessPointNotificationDTO(accessPointId, callerId, requestId,
					BackendNotificationType.RESPONSE_ACK).toJson();
		}
	};
}
