/*
 * Translates legacy API calls about the radio access point into backend work. It reads access
 * points from the Vert.x shared map "devicemanagement.hmip.accesspoints" and turns install-mode
 * requests into command JSON, sent point-to-point on BACKEND_COMMAND_ADDRESS. Every public method
 * first resolves an access point through getAccessPoint, so each one throws
 * AccessPointNotFoundException while that map is empty. Commands carry the legacy caller id, and
 * install-mode commands carry request id -1. A ping is answered differently: a status notification
 * is published on "backend.notification.hmip".
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.InterfaceInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.json.JsonObject;

/**
 * The access point side of the legacy API: interfaces, install mode, ping.
 */
public final class AccessPointUtil {

	/**
	 * Event bus address for every command sent through send, which DeviceUtil also uses for its
	 * device and link commands.
	 */
	public static final String BACKEND_COMMAND_ADDRESS = "backend.command.hmip";

	private AccessPointUtil() {
	}

	/**
	 * The access point the legacy API works with: the first one registered.
	 */
	public static ShareableHMIPAccessPoint getAccessPoint(Vertx vertx) throws AccessPointNotFoundException {
		Collection<ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
				.<String, ShareableHMIPAccessPoint>getMap("devicemanagement.hmip.accesspoints").values();
		// Returns whichever value the shared map's iteration yields first; the loop body runs at
		// most once.
		for (ShareableHMIPAccessPoint accessPoint : accessPoints) {
			return accessPoint;
		}
		throw new AccessPointNotFoundException("no access point known");
	}

	public static InterfaceInfo[] getInterfaceInfo(Vertx vertx) throws AccessPointNotFoundException {
		List<InterfaceInfo> interfaces = new ArrayList<InterfaceInfo>();
		for (ShareableHMIPAccessPoint accessPoint : vertx.sharedData()
				.<String, ShareableHMIPAccessPoint>getMap("devicemanagement.hmip.accesspoints").values()) {
			InterfaceInfo info = new InterfaceInfo();
			info.setAddress(accessPoint.getID());
			info.setDescription("");
			info.setConnected(accessPoint.isConnected());
			// Only the first interface added is marked default, because the list is still empty at
			// that moment.
			info.setDefault(interfaces.isEmpty());
			info.setDutyCycle(0);
			info.setFirmwareVersion(accessPoint.getFirmwareVersion());
			info.setType("HMIP_RF");
			interfaces.add(info);
		}
		// The empty check comes after the loop because the interfaces are only known by iterating
		// the map.
		if (interfaces.isEmpty()) {
			throw new AccessPointNotFoundException("no access point known");
		}
		return interfaces.toArray(new InterfaceInfo[interfaces.size()]);
	}

	/**
	 * Switches install mode on for all devices, or for the one with the given address, or off.
	 */
	public static void setInclusionMode(Boolean on, int time, String address, Vertx vertx) throws AccessPointNotFoundException {
		ShareableHMIPAccessPoint accessPoint = getAccessPoint(vertx);
		String callerID = LegacyNotificationHandler.CALLER_ID_LEGACY;
		// A null flag counts as off, so install mode is stopped instead of failing on unboxing.
		if (on == null || !on) {
			send(vertx, new AccessPointCommandDTO(BackendCommandType.INCLUSION_STOP, accessPoint.getID(), callerID, -1).toJson());
		} else if (address == null || address.isEmpty()) {
			send(vertx, new AccessPointCommandDTO(BackendCommandType.INCLUSION_ALL, accessPoint.getID(), callerID, -1).toJson());
		} else {
			// The address may carry a prefix and a channel; getDeviceID reduces it to the
			// upper-case device id.
			send(vertx, new DeviceCommandDTO(BackendCommandType.INCLUSION_ONE, accessPoint.getID(), DeviceUtil.getDeviceID(address),
					callerID, -1).toJson());
		}
	}

	/**
	 * Switches install mode on for the whitelisted devices: each entry with ADDRESS and, for a
	 * device with its own key, KEY (hex) and KEY_MODE.
	 */
	public static void setInclusionMode(Boolean on, int time, RpcStruct[] whitelistValues, Vertx vertx)
			throws AccessPointNotFoundException {
		ShareableHMIPAccessPoint accessPoint = getAccessPoint(vertx);
		// Off, or a missing list, falls back to the address overload with no address. That sends
		// INCLUSION_STOP when off and INCLUSION_ALL when on with a null list.
		if (on == null || !on || whitelistValues == null) {
			setInclusionMode(on, time, (String) null, vertx);
			return;
		}
		// One command is sent per entry; an empty array sends nothing at all.
		for (RpcStruct entry : whitelistValues) {
			String deviceID = DeviceUtil.getDeviceID((String) entry.get("ADDRESS"));
			Object key = entry.get("KEY");
			// An entry whose KEY is missing, not a string or empty is included like an ordinary
			// device without a key.
			if (key instanceof String && !((String) key).isEmpty()) {
				Object keyMode = entry.get("KEY_MODE");
				// KEY_MODE must be a Number; anything else falls back to the device-local key
				// mode.
				int mode = keyMode instanceof Number ? ((Number) keyMode).intValue()
						: InclusionKeyMode.VIA_DEVICE_LOCAL_KEY.getValue();
				send(vertx, new DeviceInclusionWithKeyCommandDTO(BackendCommandType.INCLUSION_ONE_WITH_KEY, accessPoint.getID(),
						deviceID, ByteArrayUtils.getByteArray((String) key), mode, LegacyNotificationHandler.CALLER_ID_LEGACY, -1)
						.toJson());
			} else {
				send(vertx, new DeviceCommandDTO(BackendCommandType.INCLUSION_ONE, accessPoint.getID(), deviceID,
						LegacyNotificationHandler.CALLER_ID_LEGACY, -1).toJson());
			}
		}
	}

	/**
	 * @return the seconds left of the install mode, 0 when it is off
	 */
	public static int getInclusionMode(Vertx vertx) throws AccessPointNotFoundException {
		ShareableHMIPAccessPoint accessPoint = getAccessPoint(vertx);
		if (accessPoint.getInclusionMode() == InclusionMode.MODE_OFF) {
			return 0;
		}
		long left = accessPoint.getInclusionTimeoutTimestamp() - System.currentTimeMillis();
		// Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and exactly 1000
		// ms gives 1. A timestamp already passed gives 0 even while the mode is not off.
		return left > 0 ? (int) ((left + 999) / 1000) : 0;
	}

	/**
	 * Answers a ping: a PONG value event for the caller id goes to every registered central through
	 * the status event path.
	 */
	public static void sendPong(Vertx vertx, String callerID, int requestID) throws AccessPointNotFoundException {
		ShareableHMIPAccessPoint accessPoint = getAccessPoint(vertx);
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("PONG", callerID);
		// Uses publish rather than send, so every handler on the notification address receives the
		// event. The access point id serves only as the event's source.
		vertx.eventBus().publish("backend.notification.hmip", new DeviceChannelValuesNotificationDTO(accessPoint.getID(),
				DeviceUtil.CENTRAL_DEVICE_ID, -1, "event", -1, BackendNotificationType.RECEIVED_STATUS_DATA, values).toJson());
	}

	/**
	 * Fire-and-forget: no reply handler is given, so a failure in the backend is not reported back
	 * to the caller.
	 */
	static void send(Vertx vertx, JsonObject command) {
		vertx.eventBus().send(BACKEND_COMMAND_ADDRESS, command);
	}
}
