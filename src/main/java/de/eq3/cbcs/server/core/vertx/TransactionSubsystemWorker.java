/*
 * Drives each access point's queued transactions through a chain of calls: runNextTransaction asks
 * the access point's transaction manager for the next transaction, sendNextTask takes its next
 * task, sendTask writes it through the writer and awaitAnswer arms a timer. The two answer
 * handlers check the answer against the current task, cancel that timer, then wait further, move
 * to the next task or end the transaction. Every path through finish starts the next transaction,
 * so once started the chain runs until the manager has nothing left. The only state kept here is
 * the timer per access point id; the current transaction lives in the shared access point's
 * transaction manager.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.devicemanagement.TransactionState;
import de.eq3.cbcs.protocol.hmip.ApplicationMessageType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.server.core.devicemanagement.CoprocessorTask;
import de.eq3.cbcs.server.core.devicemanagement.RadioTask;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * Runs the transactions of every access point: one at a time per access point, each task (a
 * coprocessor command or a radio frame to a device) sent and its answer awaited, a task retried up
 * to {@link Transaction#MAX_TASK_RETRIES} times, then the result sent to the transaction's caller
 * (TIMEOUT, or UNREACH for a device, when the retries are used up).
 */
public class TransactionSubsystemWorker extends Verticle {

	/**
	 * Body: "accesspoint.id" and "frame.data", where byte 0 is the command answered, byte 1 the
	 * status (0 for success) and the rest the payload.
	 */
	public static final String COPROCESSOR_ANSWER_ADDRESS = "rf.coprocessor.answer";
	/**
	 * Bodies are built by createRadioAnswer; byte 0 of "frame.data" is the message type.
	 */
	public static final String RADIO_ANSWER_ADDRESS = "transaction.subsystem.answer";

	/**
	 * Same address as AbstractSubcommandHandler.BACKEND_NOTIFICATION_ADDRESS.
	 */
	private static final String BACKEND_NOTIFICATION_ADDRESS = "backend.notification.hmip";

	/**
	 * How long a task's answer is awaited before the task is sent again.
	 */
	static final long TASK_TIMEOUT = 2000;

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionSubsystemWorker.class);

	/**
	 * Pending answer timer per access point id; an entry is removed when its timer fires or an
	 * answer cancels it.
	 */
	private final Map<String, Long> taskTimers = new HashMap<String, Long>();

	@Override
	public void start() {
		super.start();
		// The body is the access point id, as sent by AbstractSubcommandHandler.startTransaction;
		// unknown ids are ignored.
		vertx.eventBus().registerHandler("transaction.subsystem.start", new Handler<Message<String>>() {
			@Override
			public void handle(Message<String> message) {
				ShareableHMIPAccessPoint accessPoint = getAccessPoint(message.body());
				if (accessPoint != null) {
					runNextTransaction(accessPoint);
				}
			}
		});
		vertx.eventBus().registerHandler(COPROCESSOR_ANSWER_ADDRESS, new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> message) {
				ShareableHMIPAccessPoint accessPoint = getAccessPoint(message.body().getString("accesspoint.id"));
				if (accessPoint != null) {
					handleCoprocessorAnswer(accessPoint, message.body().getBinary("frame.data"));
				}
			}
		});
		vertx.eventBus().registerHandler(RADIO_ANSWER_ADDRESS, new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> message) {
				ShareableHMIPAccessPoint accessPoint = getAccessPoint(message.body().getString("accesspoint.id"));
				if (accessPoint != null) {
					handleRadioAnswer(accessPoint, message.body().getString("device.id"), message.body().getBinary("frame.data"));
				}
			}
		});
	}

	/**
	 * The message that hands a device's answer (message type and payload) to the transaction
	 * subsystem.
	 */
	public static JsonObject createRadioAnswer(String accessPointId, String deviceId, byte[] answer) {
		JsonObject json = new JsonObject();
		json.putString("accesspoint.id", accessPointId);
		json.putString("device.id", deviceId);
		json.putBinary("frame.data", answer);
		return json;
	}

	/**
	 * A message without an access point id yields null, so the handlers drop it without a map
	 * lookup.
	 */
	private ShareableHMIPAccessPoint getAccessPoint(String accessPointId) {
		if (accessPointId == null) {
			return null;
		}
		return vertx.sharedData().<String, ShareableHMIPAccessPoint>getMap("devicemanagement.hmip.accesspoints").get(accessPointId);
	}

	private void runNextTransaction(ShareableHMIPAccessPoint accessPoint) {
		Transaction transaction = accessPoint.getTransactionManager().startNextTransaction();
		if (transaction != null) {
			sendNextTask(accessPoint, transaction);
		}
	}

	private void sendNextTask(ShareableHMIPAccessPoint accessPoint, Transaction transaction) {
		// The count is reset per task, so each task gets its own MAX_TASK_RETRIES resends.
		transaction.resetRetryCount();
		Object task = transaction.getNextTransactionTask();
		if (task == null) {
			// a transaction without tasks has nothing to wait for
			finish(accessPoint, transaction, CoprocessorTask.ACK.buildResult(accessPoint.getID(), transaction.getCallerID(),
					transaction.getRequestID(), new byte[0]), TransactionState.FINISHED);
			return;
		}
		sendTask(accessPoint, transaction, task);
	}

	private void sendTask(final ShareableHMIPAccessPoint accessPoint, final Transaction transaction, final Object task) {
		if (task instanceof RadioTask) {
			RadioTask radioTask = (RadioTask) task;
			// The device must be in this access point's map; otherwise the transaction fails with
			// UNKNOWN_DEVICE and nothing is sent.
			ShareableHMIPDevice device = accessPoint.getDeviceMap().get(radioTask.getDeviceId());
			if (device == null) {
				finish(accessPoint, transaction, createNotification(accessPoint, transaction, BackendNotificationType.UNKNOWN_DEVICE),
						TransactionState.FAILED);
				return;
			}
			// The frame uses the device's telegram counter and is sent to the task's receiver
			// address if it has one, else to the device's own address converted from hex.
			byte[] frame = HomeMaticIPFrameFactory.createFrame(radioTask.getContentType(), device.getTelegramCounter(),
					accessPoint.getAddress(), radioTask.getReceiverAddress() != null ? radioTask.getReceiverAddress()
							: ByteArrayUtils.getByteArray(device.getAddress()), radioTask.getMessageType(), radioTask.getData());
			vertx.eventBus().send(HMIPWriterWorker.WRITER_ADDRESS, HMIPWriterWorker.createRadioMessage(accessPoint.getID(), frame));
		} else {
			// A coprocessor task's payload is written as is, without the radio frame kind byte
			// that createRadioMessage prepends.
			vertx.eventBus().send(HMIPWriterWorker.WRITER_ADDRESS,
					HMIPWriterWorker.createWriteMessage(accessPoint.getID(), ((CoprocessorTask) task).toPayload()));
		}
		// Armed after every send, retries included.
		awaitAnswer(accessPoint, transaction, task);
	}

	/**
	 * Sends the task again when no answer comes in time, until the retries are used up.
	 */
	private void awaitAnswer(final ShareableHMIPAccessPoint accessPoint, final Transaction transaction, final Object task) {
		long timerID = vertx.setTimer(TASK_TIMEOUT, new Handler<Long>() {
			@Override
			public void handle(Long timerID) {
				// The timer has fired, so its entry goes before a resend arms a new one.
				taskTimers.remove(accessPoint.getID());
				// The count starts at 0, so a task is sent up to MAX_TASK_RETRIES + 1 times; with
				// a limit of 3, sends go out at 0, 2000, 4000 and 6000 ms and the transaction
				// fails at 8000 ms.
				if (transaction.getRetryCount() < Transaction.MAX_TASK_RETRIES) {
					transaction.incRetryCount();
					logger.debug("SYSTEM: no answer from {}, retry {}", accessPoint.getID(), transaction.getRetryCount());
					sendTask(accessPoint, transaction, task);
				} else if (task instanceof RadioTask) {
					finish(accessPoint, transaction, new DeviceNotificationDTO(accessPoint.getID(), ((RadioTask) task).getDeviceId(),
							transaction.getCallerID(), transaction.getRequestID(), BackendNotificationType.UNREACH).toJson(),
							TransactionState.FAILED);
				} else {
					finish(accessPoint, transaction, createNotification(accessPoint, transaction, BackendNotificationType.TIMEOUT),
							TransactionState.FAILED);
				}
			}
		});
		taskTimers.put(accessPoint.getID(), timerID);
	}

	/**
	 * A device's answer is taken by the running transaction when its current task is for that
	 * device and awaits that message type; a NAK fails the transaction. A result builder that
	 * returns null waits for a further part of the answer.
	 */
	private void handleRadioAnswer(ShareableHMIPAccessPoint accessPoint, String deviceId, byte[] answer) {
		Transaction transaction = accessPoint.getTransactionManager().getCurrentTransaction();
		if (transaction == null || !(transaction.getCurrentTransactionTask() instanceof RadioTask)) {
			return;
		}
		RadioTask task = (RadioTask) transaction.getCurrentTransactionTask();
		// An answer from another device or of another message type is ignored and the timer keeps
		// running.
		if (!task.getDeviceId().equals(deviceId) || (answer[0] != task.getAnswerType() && answer[0] != ApplicationMessageType.NAK)) {
			return;
		}
		cancelTaskTimer(accessPoint);
		if (answer[0] == ApplicationMessageType.NAK) {
			finish(accessPoint, transaction, createNotification(accessPoint, transaction, BackendNotificationType.RESPONSE_NAK),
					TransactionState.FAILED);
			return;
		}
		// The builder gets the answer without its type byte: {type, a, b} becomes {a, b}.
		JsonObject result = task.getResultBuilder().buildResult(accessPoint.getID(), transaction.getCallerID(),
				transaction.getRequestID(), Arrays.copyOfRange(answer, 1, answer.length));
		if (result == null) {
			// the answer comes in parts: wait for the next one
			awaitAnswer(accessPoint, transaction, task);
		} else if (transaction.isCurrentTaskTheLast()) {
			// Only the last task's result is published; a non-null result of an earlier task is
			// dropped when the next task is sent.
			finish(accessPoint, transaction, result, TransactionState.FINISHED);
		} else {
			sendNextTask(accessPoint, transaction);
		}
	}

	private void cancelTaskTimer(ShareableHMIPAccessPoint accessPoint) {
		// Removing and cancelling together keeps a fired or cancelled timer from being cancelled a
		// second time.
		Long timerID = taskTimers.remove(accessPoint.getID());
		if (timerID != null) {
			vertx.cancelTimer(timerID);
		}
	}

	/**
	 * An answer is taken by the running transaction when it answers the command of its current
	 * task; any other answer is dropped.
	 */
	private void handleCoprocessorAnswer(ShareableHMIPAccessPoint accessPoint, byte[] answer) {
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		Transaction transaction = transactionManager.getCurrentTransaction();
		if (transaction == null || !(transaction.getCurrentTransactionTask() instanceof CoprocessorTask)) {
			return;
		}
		CoprocessorTask task = (CoprocessorTask) transaction.getCurrentTransactionTask();
		// Answers shorter than two bytes or for another command are dropped, and the timer keeps
		// running.
		if (answer.length < 2 || answer[0] != task.getCommand()) {
			return;
		}
		cancelTaskTimer(accessPoint);
		// Any nonzero status byte fails the transaction with RESPONSE_NAK.
		if (answer[1] != 0) {
			finish(accessPoint, transaction, createNotification(accessPoint, transaction, BackendNotificationType.RESPONSE_NAK),
					TransactionState.FAILED);
		} else if (transaction.isCurrentTaskTheLast()) {
			// Only the last task builds a result, from the bytes after command and status; earlier
			// tasks with status 0 just move on.
			JsonObject result = task.getResultBuilder().buildResult(accessPoint.getID(), transaction.getCallerID(),
					transaction.getRequestID(), Arrays.copyOfRange(answer, 2, answer.length));
			// A result meant for another address is sent to that address alone; the transaction is
			// marked finished without a backend notification.
			if (task.getResultAddress().equals(BACKEND_NOTIFICATION_ADDRESS)) {
				finish(accessPoint, transaction, result, TransactionState.FINISHED);
			} else {
				accessPoint.getTransactionManager().finishCurrentTransaction(TransactionState.FINISHED);
				vertx.eventBus().send(task.getResultAddress(), result);
				runNextTransaction(accessPoint);
			}
		} else {
			sendNextTask(accessPoint, transaction);
		}
	}

	private JsonObject createNotification(ShareableHMIPAccessPoint accessPoint, Transaction transaction, BackendNotificationType type) {
		return new AccessPointNotificationDTO(accessPoint.getID(), transaction.getCallerID(), transaction.getRequestID(), type).toJson();
	}

	/**
	 * Callers cancel the timer first, or run from the timer itself, because finish does not cancel
	 * it; marking the transaction finished before runNextTransaction lets the manager hand out the
	 * next one.
	 */
	private void finish(ShareableHMIPAccessPoint accessPoint, Transaction transaction, JsonObject result, TransactionState state) {
		accessPoint.getTransactionManager().finishCurrentTransaction(state);
		vertx.eventBus().publish(BACKEND_NOTIFICATION_ADDRESS, result);
		runNextTransaction(accessPoint);
	}
}
