/*
 * Adds a device id under "device.id" on top of the access point notification. The links,
 * parameter, update state and central command notifications extend it.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import org.vertx.java.core.json.JsonObject;

/**
 * A notification about one device of an access point.
 */
public class DeviceNotificationDTO extends AccessPointNotificationDTO
{
    private String deviceId;

    public DeviceNotificationDTO()
    {
    }

    public DeviceNotificationDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId,
            final BackendNotificationType notificationType)
    {
        super(accessPointId, callerId, requestId, notificationType);
        this.deviceId = deviceId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // A missing id leaves the field null.
        deviceId = json.getString("device.id");
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        // Written after the access point id and base fields that the parent's toJson has already
        // put in.
        jsonObject.putString("device.id", deviceId);
        return jsonObject;
    }
}
