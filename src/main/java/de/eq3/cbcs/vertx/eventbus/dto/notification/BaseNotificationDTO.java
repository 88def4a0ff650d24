package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/**
 * The fields every backend notification carries: its type and the caller id and request id of the
 * command it answers ("event" and -1 for unsolicited events). The type travels as its int value.
 */
public class BaseNotificationDTO extends AbstractDataTransferObject implements INotificationDTO
{
    private BackendNotificationType notificationType = BackendNotificationType.UNKNOWN;
    private String callerId;
    private int requestId = -1;

    public BaseNotificationDTO()
    {
    }

    public BaseNotificationDTO(final String callerId, final int requestId, final BackendNotificationType notificationType)
    {
        this.callerId = callerId;
        this.requestId = requestId;
        this.notificationType = notificationType;
    }

    @Override
    public BackendNotificationType getNotificationType()
    {
        return notificationType;
    }

    @Override
    public String getCallerId()
    {
        return callerId;
    }

    @Override
    public int getRequestId()
    {
        return requestId;
    }

    /**
     * An absent or unknown type gives UNKNOWN, an absent request id -1.
     */
    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        notificationType = BackendNotificationType.getByValue(json.getInteger("notification.type", BackendNotificationType.UNKNOWN.getValue()));
        callerId = json.getString("caller.id");
        requestId = json.getInteger("request.id", -1);
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putNumber("notification.type", notificationType == null ? BackendNotificationType.UNKNOWN.getValue() : notificationType.getValue());
        jsonObject.putString("caller.id", callerId);
        jsonObject.putNumber("request.id", requestId);
        return jsonObject;
    }
}
