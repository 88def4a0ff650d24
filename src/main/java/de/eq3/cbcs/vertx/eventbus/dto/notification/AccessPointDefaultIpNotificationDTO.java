/*
 * Adds an IP address string to an access point notification under "accesspoint.defaultip". Both
 * init and toJson first run the inherited logic for the access point id, caller, request id and
 * notification type, and then handle this one key. The text is passed through unchecked.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import org.vertx.java.core.json.JsonObject;

/**
 * A notification carrying the default IP address of an access point's coprocessor as text.
 */
public class AccessPointDefaultIpNotificationDTO extends AccessPointNotificationDTO
{
    private String defaultIp;

    public AccessPointDefaultIpNotificationDTO()
    {
    }

    public AccessPointDefaultIpNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final String defaultIp)
    {
        super(accessPointId, callerId, requestId, notificationType);
        this.defaultIp = defaultIp;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // An absent key sets the address to null.
        defaultIp = json.getString("accesspoint.defaultip");
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putString("accesspoint.defaultip", defaultIp);
        return jsonObject;
    }
}
