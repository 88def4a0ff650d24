package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.protocol.hmip.ApplicationMessageType;
import de.eq3.cbcs.protocol.hmip.FrameContentType;
import de.eq3.cbcs.server.core.devicemanagement.RadioTask;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationHandler;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.json.JsonObject;

/**
 * Handles the backend commands on the values of a device's channel: values are checked against
 * and converted with the channel type's state parameters and written to the device by
 * transactions; the device's status answer goes back to the caller as RECEIVED_STATUS_DATA.
 */
public class DeviceSubcommandHandler extends AbstractSubcommandHandler {

	public DeviceSubcommandHandler(Vertx vertx) {
		super(vertx);
	}

	/**
	 * With a deviant address the frames go to that address instead of the device's own.
	 */
	public void handleSetValuesCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device,
			IChannel channel, Map<String, Object> values, byte[] deviantAddress) {
		ArrayList<Object> tasks = new ArrayList<Object>();
		for (Map.Entry<String, Object> value : values.entrySet()) {
			StateParameter parameter = findStateParameter(channel, value.getKey());
			if (parameter == null || !parameter.getIoOperations().isWritable() || parameter.getPhysicalType() == PhysicalType.NONE) {
				sendBackendResponseObject(new DeviceChannelParameterNotificationDTO(accessPoint.getID(), device.getID(), channel.getIndex(),
						callerID, requestID, BackendNotificationType.UNKNOWN_PARAMETER, value.getKey()).toJson());
				return;
			}
			byte[] physical;
			try {
				checkRange(parameter, value.getValue());
				physical = parameter.getTypeConverter().convertLogicalToPhysical(value.getValue());
			} catch (ConversionException e) {
				sendBackendResponseObject(new DeviceNotificationDTO(accessPoint.getID(), device.getID(), callerID, requestID,
						BackendNotificationType.INVALID_PARAMETER_VALUE).toJson());
				return;
			}
			byte[] data = new byte[physical.length + 2];
			data[0] = (byte) channel.getIndex();
			data[1] = parameter.getDataIndex();
			System.arraycopy(physical, 0, data, 2, physical.length);
			RadioTask task = new RadioTask(device.getID(), FrameContentType.HM_IP_APPLICATION, ApplicationMessageType.SET_VALUE, data,
					ApplicationMessageType.STATUS, new StatusResultBuilder(device, channel, BackendNotificationType.RECEIVED_STATUS_DATA));
			task.setReceiverAddress(deviantAddress);
			tasks.add(task);
		}
		startDeviceTransaction(accessPoint, device, tasks, callerID, requestID);
	}

	/**
	 * A device that listens permanently is asked; for the others the last known values answer.
	 */
	public void handleGetValuesCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device,
			IChannel channel) {
		if (device.getListenerMode().isNonPermanentListener()) {
			sendBackendResponseObject(new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channel.getIndex(), callerID,
					requestID, BackendNotificationType.RESPONSE_STATUS_DATA, channel.getValues()).toJson());
			return;
		}
		ArrayList<Object> tasks = new ArrayList<Object>();
		tasks.add(new RadioTask(device.getID(), FrameContentType.HM_IP_APPLICATION, ApplicationMessageType.GET_STATUS,
				new byte[] { (byte) channel.getIndex() }, ApplicationMessageType.STATUS,
				new StatusResultBuilder(device, channel, BackendNotificationType.RESPONSE_STATUS_DATA)));
		startDeviceTransaction(accessPoint, device, tasks, callerID, requestID);
	}

	/**
	 * Runs the tasks as one transaction. For a device that does not listen permanently the
	 * transaction waits until the device next transmits, the caller is told TRANSMISSION_PENDING at
	 * once and the later result goes out with caller id "pending".
	 */
	public void startDeviceTransaction(ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device, ArrayList<Object> tasks,
			String callerID, int requestID) {
		if (device.getListenerMode().isNonPermanentListener()) {
			accessPoint.getTransactionManager().addPendingTransaction(device.getID(),
					new Transaction(tasks, TransactionPriority.NORMAL, "pending", -1, null));
			sendBackendResponseObject(new DeviceNotificationDTO(accessPoint.getID(), device.getID(), callerID, requestID,
					BackendNotificationType.TRANSMISSION_PENDING).toJson());
		} else if (accessPoint.getTransactionManager().addTransaction(
				new Transaction(tasks, TransactionPriority.NORMAL, callerID, requestID, null))) {
			startTransaction(accessPoint);
		}
	}

	private static StateParameter findStateParameter(IChannel channel, String name) {
		for (StateParameter parameter : channel.getChannelDescription().getChannelTypeDescription().getStateParameters()) {
			if (parameter.getName().equals(name)) {
				return parameter;
			}
		}
		return null;
	}

	/**
	 * A number outside the parameter's min and max is refused like a value of the wrong type.
	 */
	static void checkRange(AbstractParameter parameter, Object value) throws ConversionException {
		if (value instanceof Number && parameter.getMinValue() instanceof Number && parameter.getMaxValue() instanceof Number) {
			double number = ((Number) value).doubleValue();
			if (number < ((Number) parameter.getMinValue()).doubleValue() || number > ((Number) parameter.getMaxValue()).doubleValue()) {
				throw new ConversionException(AbstractParameter.class, true, new IllegalArgumentException(value + " out of range"));
			}
		}
	}

	/**
	 * Turns the device's STATUS answer into the channel's values, keeps them as the last known ones
	 * and answers the caller with them.
	 */
	private static class StatusResultBuilder implements RadioTask.ResultBuilder {

		private final ShareableHMIPDevice device;
		private final IChannel channel;
		private final BackendNotificationType type;

		StatusResultBuilder(ShareableHMIPDevice device, IChannel channel, BackendNotificationType type) {
			this.device = device;
			this.channel = channel;
			this.type = type;
		}

		@Override
		public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
			Map<String, Object> values = HMIPApplicationHandler.convertStatus(channel, Arrays.copyOfRange(answerData, 1, answerData.length));
			channel.getValues().putAll(values);
			return new DeviceChannelValuesNotificationDTO(accessPointId, device.getID(), channel.getIndex(), callerId, requestId, type, values)
					.toJson();
		}
	}
}
