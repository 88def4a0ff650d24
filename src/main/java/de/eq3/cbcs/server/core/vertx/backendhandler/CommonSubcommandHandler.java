/*
 * Answers a backend request for the list of access points by reading the shared map from
 * getAccessPoints. Each entry becomes an AccessPointDTO holding its ID and the name of its
 * inclusion mode, and the list is sent as a RESPONSE_ACCESSPOINT_LIST.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointListNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.objects.AccessPointDTO;

import java.util.ArrayList;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

public class CommonSubcommandHandler extends AbstractSubcommandHandler{
    public CommonSubcommandHandler(Vertx vertx) {
        super(vertx);
    }

    public void handleGetAccessPointList(String callerID, int requestID)
    {
        ConcurrentSharedMap<String, ShareableHMIPAccessPoint> accessPointMap = getAccessPoints();
        ArrayList<AccessPointDTO> accessPoints = new ArrayList<>();
        // Looping over the values as HMIPAccessPoint only compiles if ShareableHMIPAccessPoint is
        // a subtype of it. An empty map still produces a response with an empty list.
        for (HMIPAccessPoint accessPoint : accessPointMap.values()) {
            accessPoints.add(new AccessPointDTO(accessPoint.getID(), accessPoint.getInclusionMode().name()));
        }
        AccessPointListNotificationDTO notification = new AccessPointListNotificationDTO(callerID, requestID, BackendNotificationType.RESPONSE_ACCESSPOINT_LIST, accessPoints);
        sendBackendResponseObject(notification.toJson());
    }
}
