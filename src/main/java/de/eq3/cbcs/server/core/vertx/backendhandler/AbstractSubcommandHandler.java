package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

/**
 * Base of the handlers of one category of backend commands: answers go out as backend
 * notifications, transactions are handed to the transaction subsystem.
 */
public abstract class AbstractSubcommandHandler {

	public static final String BACKEND_NOTIFICATION_ADDRESS = "backend.notification.hmip";
	public static final String TRANSACTION_SUBSYSTEM_START_ADDRESS = "transaction.subsystem.start";

	protected final Vertx vertx;

	public AbstractSubcommandHandler(Vertx vertx) {
		this.vertx = vertx;
	}

	/**
	 * Publishes the notification to every listener of the backend notifications.
	 */
	protected void sendBackendResponseObject(JsonObject notification) {
		vertx.eventBus().publish(BACKEND_NOTIFICATION_ADDRESS, notification);
	}

	protected JsonObject createBackendNotificationMessage(String accessPointID, String callerID, int requestID,
			BackendNotificationType notificationType) {
		return new AccessPointNotificationDTO(accessPointID, callerID, requestID, notificationType).toJson();
	}

	/**
	 * Asks the transaction subsystem to run the next transaction of the access point.
	 */
	protected void startTransaction(ShareableHMIPAccessPoint accessPoint) {
		vertx.eventBus().send(TRANSACTION_SUBSYSTEM_START_ADDRESS, accessPoint.getID());
	}

	protected ConcurrentSharedMap<String, ShareableHMIPAccessPoint> getAccessPoints() {
		return vertx.sharedData().getMap("devicemanagement.hmip.accesspoints");
	}
}
