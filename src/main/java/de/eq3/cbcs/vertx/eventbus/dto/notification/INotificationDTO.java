package de.eq3.cbcs.vertx.eventbus.dto.notification;

import org.vertx.java.core.json.JsonObject;

/**
 * The payload of a backend notification on the event bus.
 */
public interface INotificationDTO
{
    void init(JsonObject json);

    JsonObject toJson();

    BackendNotificationType getNotificationType();

    String getCallerId();

    int getRequestId();
}
