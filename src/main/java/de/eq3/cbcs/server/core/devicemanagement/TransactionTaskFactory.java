/*
 * Builds transactions of coprocessor tasks for access-point commands. The single-command methods
 * go through createCoprocessorTransaction at NORMAL priority, and the link-partner method builds
 * one LOW-priority transaction with a task per device. Each task carries a result builder that
 * turns the coprocessor's answer data into the JSON notification for the caller. Only the
 * link-partner method reads the accessPoint parameter.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDefaultIpNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.util.ArrayList;

import org.vertx.java.core.json.JsonObject;

/**
 * Builds the transactions that the backend command handlers start.
 */
public final class TransactionTaskFactory {

	private TransactionTaskFactory() {
	}

	public static Transaction createAccessPointCoprocessorFactoryResetTransaction(ShareableHMIPAccessPoint accessPoint,
			String callerID, int requestID) {
		// The reset carries no command data, and the ACK builder ignores the answer.
		return createCoprocessorTransaction(new CoprocessorTask(CoprocessorTask.FACTORY_RESET, new byte[0], CoprocessorTask.ACK),
				callerID, requestID);
	}

	public static Transaction createAccessPointCoprocessorGetDutyCycleTransaction(ShareableHMIPAccessPoint accessPoint,
			String callerID, int requestID) {
		return createCoprocessorTransaction(new CoprocessorTask(CoprocessorTask.GET_DUTY_CYCLE, new byte[0],
				new CoprocessorTask.ResultBuilder() {
					@Override
					public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
						// Reads the first answer byte unsigned, so 0xC8 gives a duty cycle of 200.
						// An empty answer throws ArrayIndexOutOfBoundsException.
						return new AccessPointDutyCycleNotificationDTO(accessPointId, callerId, requestId,
								BackendNotificationType.DUTY_CYCLE_EVENT, answerData[0] & 0xFF).toJson();
					}
				}), callerID, requestID);
	}

	public static Transaction createAccessPointCoprocessorGetDefaultIpTransaction(ShareableHMIPAccessPoint accessPoint,
			String callerID, int requestID) {
		return createCoprocessorTransaction(new CoprocessorTask(CoprocessorTask.GET_DEFAULT_IP, new byte[0],
				new CoprocessorTask.ResultBuilder() {
					@Override
					public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
						String ip = (answerData[0] & 0xFF) + "." + (answerData[1] & 0xFF) + "." + (answerData[2] & 0xFF) + "."
								+ (answerData[3] & 0xFF);
						return new AccessPointDefaultIpNotificationDTO(accessPointId, callerId, requestId,
								BackendNotificationType.DEFAULT_IP_EVENT, ip).toJson();
					}
				}), callerID, requestID);
	}

	/**
	 * One ADD_LINK_PARTNER task per device of the access point; the caller is acknowledged after the
	 * last. Without devices the transaction holds no task and is acknowledged at once.
	 */
	public static Transaction createAccessPointCoprocessorAddAllDevicesAsLinkPartnerTransaction(
			ShareableHMIPAccessPoint accessPoint, String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<Object>();
		// Tasks follow the map's iteration order, which ConcurrentHashMap does not define.
		for (ShareableHMIPDevice device : accessPoint.getDeviceMap().values()) {
			// The command data is the device's address string converted to bytes by
			// ByteArrayUtils.
			tasks.add(new CoprocessorTask(CoprocessorTask.ADD_LINK_PARTNER, ByteArrayUtils.getByteArray(device.getAddress()),
					CoprocessorTask.ACK));
		}
		// LOW priority, unlike the single-command transactions built below.
		return new Transaction(tasks, TransactionPriority.LOW, callerID, requestID, null);
	}

	private static Transaction createCoprocessorTransaction(CoprocessorTask task, String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<Object>();
		tasks.add(task);
		// All single-command transactions share NORMAL priority.
		return new Transaction(tasks, TransactionPriority.NORMAL, callerID, requestID, null);
	}
}
