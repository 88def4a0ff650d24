package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;

/**
 * Ends the inclusion window of an access point when its timer fires: mode off, whitelist cleared,
 * ACCESS_POINT_INCLUSION_MODE_INACTIVE published.
 */
public class InclusionTimeoutHandler implements Handler<Long> {

	private final ShareableHMIPAccessPoint accessPoint;
	private final Vertx vertx;

	public InclusionTimeoutHandler(ShareableHMIPAccessPoint accessPoint, Vertx vertx) {
		this.accessPoint = accessPoint;
		this.vertx = vertx;
	}

	@Override
	public void handle(Long timerID) {
		// a newer window has its own timer; this one only ends the window it started
		if (accessPoint.getInclusionTimerID() != timerID) {
			return;
		}
		accessPoint.setInclusionMode(InclusionMode.MODE_OFF);
		accessPoint.setInclusionTimerID(0);
		accessPoint.setInclusionTimeoutTimestamp(0);
		accessPoint.clearInclusionWhiteList();
		vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPoint.getID(), "event", -1,
				BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_INACTIVE).toJson());
	}
}
