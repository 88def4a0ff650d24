package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.util.EnumSet;
import java.util.Set;

import org.vertx.java.core.json.JsonObject;

/**
 * Reads backend notifications (as JSON) for the legacy interface and turns failures into the
 * legacy XML-RPC faults: -1 general error, -2 unknown device, -5 unknown parameter, -7 invalid
 * value.
 */
public final class NotificationUtil {

	private static final int FAULT_GENERAL = -1;
	private static final int FAULT_UNKNOWN_DEVICE = -2;
	private static final int FAULT_UNKNOWN_PARAMETER = -5;
	private static final int FAULT_INVALID_VALUE = -7;

	private static final String KEY_NOTIFICATION_TYPE = "notification.type";
	private static final String KEY_VALUES = "device.parameters.values";
	private static final String KEY_PARAMETER = "device.parameter";

	private static final Set<BackendNotificationType> SUCCESS_TYPES = EnumSet.of(BackendNotificationType.RESPONSE_ACK,
			BackendNotificationType.RESPONSE_CONFIG_DATA, BackendNotificationType.RESPONSE_STATUS_DATA,
			BackendNotificationType.RECEIVED_STATUS_DATA, BackendNotificationType.RESPONSE_SERVICE_DATA_FINISHED,
			BackendNotificationType.RESPONSE_LINK_LIST, BackendNotificationType.DEVICE_EXCLUDED);

	private NotificationUtil() {
	}

	/** the type of the notification, UNKNOWN when there is none */
	public static BackendNotificationType getNotificationType(JsonObject notification) {
		if (notification == null)
			return BackendNotificationType.UNKNOWN;
		Object type = notification.getValue(KEY_NOTIFICATION_TYPE);
		if (type instanceof Number)
			return BackendNotificationType.getByValue(((Number) type).intValue());
		return BackendNotificationType.UNKNOWN;
	}

	/** whether the notification answers a request with success */
	public static boolean isResponseSuccessfull(JsonObject notification) {
		return notification != null && SUCCESS_TYPES.contains(getNotificationType(notification));
	}

	/** whether the request was kept pending for a device that is not listening now */
	public static boolean isTransmissionPendingResult(JsonObject notification) {
		return getNotificationType(notification) == BackendNotificationType.TRANSMISSION_PENDING;
	}

	/** the parameter values of the notification, empty when it has none */
	public static RpcStruct getParameterset(JsonObject notification) {
		JsonObject values = notification == null ? null : notification.getObject(KEY_VALUES);
		return values == null ? new RpcStruct() : new RpcStruct(values.toMap());
	}

	/** the fault for an exception raised while handling a legacy call */
	public static RpcRemoteException getRpcRemoteException(Exception e) {
		if (e instanceof RpcRemoteException)
			return (RpcRemoteException) e;
		if (e instanceof DeviceNotFoundException)
			return new RpcRemoteException(FAULT_UNKNOWN_DEVICE, "Unknown instance" + detail(e.getMessage()));
		if (e instanceof AccessPointNotFoundException)
			return new RpcRemoteException(FAULT_GENERAL, "Unknown access point" + detail(e.getMessage()));
		return new RpcRemoteException(FAULT_GENERAL, e.getClass().getSimpleName() + detail(e.getMessage()));
	}

	/** the fault for a failed answer; null means no answer came in time */
	public static RpcRemoteException getRpcRemoteException(JsonObject notification) {
		if (notification == null)
			return new RpcRemoteException(FAULT_GENERAL, "No answer (timeout)");
		BackendNotificationType type = getNotificationType(notification);
		switch (type) {
		case UNKNOWN_DEVICE:
			return new RpcRemoteException(FAULT_UNKNOWN_DEVICE, "Unknown instance");
		case UNKNOWN_PARAMETER:
			return new RpcRemoteException(FAULT_UNKNOWN_PARAMETER, "Unknown parameter"
					+ detail(notification.getString(KEY_PARAMETER)));
		case INVALID_PARAMETER_VALUE:
			return new RpcRemoteException(FAULT_INVALID_VALUE, "Invalid parameter value");
		default:
			return new RpcRemoteException(FAULT_GENERAL, type.name());
		}
	}

	/** the fault for a request that is kept until the device next listens */
	public static RpcRemoteException createTransmissionPendingRpcRemoteException() {
		return new RpcRemoteException(FAULT_GENERAL, BackendNotificationType.TRANSMISSION_PENDING.name());
	}

	/** the fault for a device that could not be deleted */
	public static RpcRemoteException createDeleteDeviceRpcRemoteException(JsonObject notification) {
		String reason = notification == null ? "no answer (timeout)" : getNotificationType(notification).name();
		return new RpcRemoteException(FAULT_GENERAL, "device could not be deleted: " + reason);
	}

	private static String detail(String text) {
		return text == null || text.isEmpty() ? "" : ": " + text;
	}
}
