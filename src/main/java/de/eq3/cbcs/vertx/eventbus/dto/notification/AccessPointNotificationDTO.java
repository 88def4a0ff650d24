/*
 * Adds the access point id to the base notification. The duty cycle, firmware and device
 * notifications build on it, and each of them calls the parent's init and toJson first, so one
 * JSON object holds the keys of all levels.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import org.vertx.java.core.json.JsonObject;

/**
 * A notification about one access point.
 */
public class AccessPointNotificationDTO extends BaseNotificationDTO
{
    private String accessPointId;

    public AccessPointNotificationDTO()
    {
    }

    public AccessPointNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType)
    {
        super(callerId, requestId, notificationType);
        this.accessPointId = accessPointId;
    }

    public String getAccessPointId()
    {
        return accessPointId;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // A missing id leaves the field null.
        accessPointId = json.getString("accesspoint.id");
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putString("accesspoint.id", accessPointId);
        return jsonObject;
    }
}
