package de.eq3.cbcs.vertx.eventbus.dto.notification;

/**
 * A notification that the button of an access point's coprocessor was pressed.
 */
public class AccessPointKeyPressNotificationDTO extends AccessPointNotificationDTO
{
    public AccessPointKeyPressNotificationDTO()
    {
    }

    public AccessPointKeyPressNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType)
    {
        super(accessPointId, callerId, requestId, notificationType);
    }
}
