/*
 * Routes one application frame from a device the access point knows, and drops frames from unknown
 * senders after a debug log. The sender's listener bookkeeping is updated first, then the frame is
 * dispatched by message type. A status event is decoded into channel values by convertStatus,
 * compared with the channel's cached values, cached and published. A central command is published
 * as is. Any other type is prefixed with its message type and sent as a radio answer. The
 * channel's value map is shared state: it is read for the comparison and only then overwritten.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.protocol.hmip.ApplicationMessageType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.TransactionSubsystemWorker;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.Vertx;

/**
 * Handles the application frames that devices send to an access point: a device's own status
 * reports become RECEIVED_STATUS_DATA, button presses for the central go to
 * "central.device.command.subsystems", answers go to the transaction subsystem. A device that does
 * not listen permanently gets its pending transactions now that it has transmitted.
 */
public final class HMIPApplicationHandler {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationHandler.class);

	private HMIPApplicationHandler() {
	}

	public static void handleApplicationFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame, byte[] data,
			long timeStamp, Vertx vertx, boolean notifyUnchangedStatus) {
		// The device is looked up by the hex string of the frame's sender address, the same key
		// used in the debug log below.
		ShareableHMIPDevice device = accessPoint.getDeviceByAddress(ByteArrayUtils.getHexString(frame.getHeader().getSenderAddress()));
		if (device == null) {
			logger.debug("AP {}: application frame from unknown address {}", accessPoint.getID(),
					ByteArrayUtils.getHexString(frame.getHeader().getSenderAddress()));
			return;
		}
		// Any application frame counts as contact from a cyclic listener, whatever its message
		// type.
		if (device.getListenerMode().isCyclicListener()) {
			device.setLastCyclicInfoTelegramTimestamp(timeStamp);
		}
		// releasePendingTransactions returns how many were released; the subsystem is started only
		// when that count is above zero. This runs before the frame is dispatched by type.
		if (device.getListenerMode().isNonPermanentListener()
				&& accessPoint.getTransactionManager().releasePendingTransactions(device.getID()) > 0) {
			vertx.eventBus().send("transaction.subsystem.start", accessPoint.getID());
		}
		byte[] payload = frame.getPayload();
		switch (frame.getMessageType()) {
		case ApplicationMessageType.STATUS_EVENT:
			handleStatusEvent(accessPoint, device, payload, vertx, notifyUnchangedStatus);
			break;
		case ApplicationMessageType.CENTRAL_COMMAND:
			// The payload must hold at least two bytes here, or indexing throws. Byte 0 is passed
			// on unchanged and byte 1 selects the command type.
			vertx.eventBus().publish("central.device.command.subsystems", new CentralDeviceCommandNotificationDTO(accessPoint.getID(),
					device.getID(), payload[0], "event", -1, BackendNotificationType.CENTRAL_DEVICE_COMMAND,
					CentralDeviceCommandType.fromValue(payload[1])).toJson());
			break;
		default:
			// The answer is the payload with the message type put in front, so a 3-byte payload
			// becomes a 4-byte answer whose first byte is the type.
			byte[] answer = new byte[payload.length + 1];
			answer[0] = frame.getMessageType();
			System.arraycopy(payload, 0, answer, 1, payload.length);
			vertx.eventBus().send(TransactionSubsystemWorker.RADIO_ANSWER_ADDRESS,
					TransactionSubsystemWorker.createRadioAnswer(accessPoint.getID(), device.getID(), answer));
			break;
		}
	}

	/**
	 * Publishes the values of the report, only those that changed unless notifyUnchangedStatus.
	 */
	private static void handleStatusEvent(ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device, byte[] payload, Vertx vertx,
			boolean notifyUnchangedStatus) {
		// Byte 0 of the status payload picks the channel. An unknown channel drops the event
		// without a notification, and an empty payload throws here.
		IChannel channel = device.getChannel(payload[0]);
		if (channel == null) {
			return;
		}
		Map<String, Object> values = convertStatus(channel, Arrays.copyOfRange(payload, 1, payload.length));
		Map<String, Object> reported = new HashMap<String, Object>();
		for (Map.Entry<String, Object> value : values.entrySet()) {
			// The comparison must run before putAll below, or every value would equal its cached
			// copy. With cached {A=1} and converted {A=1, B=2}, only B is reported unless
			// notifyUnchangedStatus is set.
			if (notifyUnchangedStatus || !value.getValue().equals(channel.getValues().get(value.getKey()))) {
				reported.put(value.getKey(), value.getValue());
			}
		}
		// All converted values are cached, reported or not. A parameter that failed conversion
		// keeps its old cached value.
		channel.getValues().putAll(values);
		// A report with no changed values sends no notification.
		if (!reported.isEmpty()) {
			vertx.eventBus().publish("backend.notification.hmip", new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(),
					channel.getIndex(), "event", -1, BackendNotificationType.RECEIVED_STATUS_DATA, reported).toJson());
		}
	}

	/**
	 * Converts the state bytes of a channel into the values of its state parameters. A parameter's
	 * bytes start at its data index and end where the next parameter's begin (or with the state).
	 */
	public static Map<String, Object> convertStatus(IChannel channel, byte[] state) {
		Map<String, Object> values = new HashMap<String, Object>();
		// Each state parameter is decoded on its own. Parameters without a physical type, or whose
		// data index lies past the end of the state, are skipped.
		for (StateParameter parameter : channel.getChannelDescription().getChannelTypeDescription().getStateParameters()) {
			if (parameter.getPhysicalType() == PhysicalType.NONE || parameter.getDataIndex() >= state.length) {
				continue;
			}
			// A parameter's slice ends at the smallest data index above its own among the typed
			// parameters, else at the end of the state. With indices 0, 2 and 3 and 5 state bytes,
			// the slices are bytes 0–1, byte 2 and bytes 3–4. Parameters that share an index get
			// the same bytes.
			int end = state.length;
			for (StateParameter other : channel.getChannelDescription().getChannelTypeDescription().getStateParameters()) {
				if (other.getPhysicalType() != PhysicalType.NONE && other.getDataIndex() > parameter.getDataIndex()) {
					end = Math.min(end, other.getDataIndex());
				}
			}
			try {
				values.put(parameter.getName(), parameter.getTypeConverter().convertPhysicalToLogical(
						Arrays.copyOfRange(state, parameter.getDataIndex(), end)));
			} catch (ConversionException e) {
				// A failed conversion only omits that value, so the other parameters of the same
				// report are still returned.
				logger.debug("Status value " + parameter.getName() + " could not be converted", e);
			}
		}
		return values;
	}
}
