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
 * Reads backend notifications for the legacy interface and turns failures into XML-RPC faults.
 */
public final class NotificationUtil {

	private static final Set<BackendNotificationType> SUCCESS_TYPES = EnumSet.of(BackendNotificationType.RESPONSE_ACK,
			BackendNotificationType.RESPONSE_CONFIG_DATA, BackendNotificationType.RESPONSE_STATUS_DATA,
			BackendNotificationType.RECEIVED_STATUS_DATA, BackendNotificationType.RESPONSE_SERVICE_DATA_FINISHED,
			BackendNotificationType.RESPONSE_LINK_LIST, BackendNotificationType.DEVICE_EXCLUDED);

	private NotificationUtil() {
	}

	/** the type of the notification, UNKNOWN when there is none */
	public static BackendNotificationType getNotificationType(JsonObject notification) {
		Object type = notification == null ? null : notification.getValue("notification.type");
		return type instanceof Number ? BackendNotificationType.getByValue(((Number) type).intValue())
				: BackendNotificationType.UNKNOWN;
	}

	/** whether the notification answers a request with success */
	public static boolean isResponseSuccessfull(JsonObject notification) {
		return SUCCESS_TYPES.contains(getNotificationType(notification));
	}

	/** whether the request was kept pending for a device that is not listening now */
	public static boolean isTransmissionPendingResult(JsonObject notification) {
		return getNotificationType(notification) == BackendNotificationType.TRANSMISSION_PENDING;
	}

	/** the parameter values of the notification, empty when it has none */
	public static RpcStruct getParameterset(JsonObject notification) {
		JsonObject values = notification == null ? null : notification.getObject("device.parameters.values");
		return values == null ? new RpcStruct() : new RpcStruct(values.toMap());
	}

	/** the fault for an exception raised while handling a legacy call */
	public static RpcRemoteException getRpcRemoteException(Exception e) {
		if (e instanceof RpcRemoteException)
			return (RpcRemoteException) e;
		if (e instanceof DeviceNotFoundException)
			return new RpcRemoteException(-2, "Unknown instance" + detail(e.getMessage()));
		return new RpcRemoteException(-1, (e instanceof AccessPointNotFoundException ? "Unknown access point"
				: e.getClass().getSimpleName()) + detail(e.getMessage()));
	}

	/** the fault for a failed answer; null means no answer came in time */
	public static RpcRemoteException getRpcRemoteException(JsonObject notification) {
		if (notification == null)
			return new RpcRemoteException(-1, "No answer (timeout)");
		BackendNotificationType type = getNotificationType(notification);
		switch (type) {
		case UNKNOWN_DEVICE:
			return new RpcRemoteException(-2, "Unknown instance");
		case UNKNOWN_PARAMETER:
			return new RpcRemoteException(-5, "Unknown parameter" + detail(notification.getString("device.parameter")));
		case INVALID_PARAMETER_VALUE:
			return new RpcRemoteException(-7, "Invalid parameter value");
		default:
			return new RpcRemoteException(-1, type.name());
		}
	}

	/** the fault for a request that is kept until the device next listens */
	public static RpcRemoteException createTransmissionPendingRpcRemoteException() {
		return new RpcRemoteException(-1, BackendNotificationType.TRANSMISSION_PENDING.name());
	}

	/** the fault for a device that could not be deleted */
	public static RpcRemoteException createDeleteDeviceRpcRemoteException(JsonObject notification) {
		return new RpcRemoteException(-1, "device could not be deleted: "
				+ (notification == null ? "no answer (timeout)" : getNotificationType(notification).name()));
	}

	private static String detail(String text) {
		return text == null || text.isEmpty() ? "" : ": " + text;
	}
}
