/*
 * Adds a duty cycle to the access point notification; init and toJson first let the parent handle
 * its fields, then read or write the one extra key.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import org.vertx.java.core.json.JsonObject;

/**
 * A notification carrying the duty cycle of an access point in percent.
 */
public class AccessPointDutyCycleNotificationDTO extends AccessPointNotificationDTO
{
    private int dutyCycle = -1;

    public AccessPointDutyCycleNotificationDTO()
    {
    }

    public AccessPointDutyCycleNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final int dutyCycle)
    {
        super(accessPointId, callerId, requestId, notificationType);
        this.dutyCycle = dutyCycle;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // A missing key falls back to -1, the same as the field's default, so -1 means that no
        // value was sent.
        dutyCycle = json.getInteger("accesspoint.dutycycle", -1);
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putNumber("accesspoint.dutycycle", dutyCycle);
        return jsonObject;
    }
}
