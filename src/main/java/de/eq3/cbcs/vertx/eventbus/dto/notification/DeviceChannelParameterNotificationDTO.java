/*
 * Adds a channel index and a parameter name to the device notification, stored under
 * "device.channel" and "device.parameter" after the parent's keys.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import org.vertx.java.core.json.JsonObject;

/**
 * A notification naming one parameter of a device channel, e.g. the parameter that was unknown.
 */
public class DeviceChannelParameterNotificationDTO extends DeviceNotificationDTO
{
    /**
     * -1 stands for no channel, both when the field is unset and when init finds no key.
     */
    private int channelIndex = -1;
    private String parameterName;

    public DeviceChannelParameterNotificationDTO()
    {
    }

    public DeviceChannelParameterNotificationDTO(final String accessPointId, final String deviceId, final int channelIndex,
            final String callerId, final int requestId, final BackendNotificationType notificationType, final String parameterName)
    {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        this.channelIndex = channelIndex;
        this.parameterName = parameterName;
    }

    /**
     * The channel index, -1 if none was sent.
     */
    public int getChannelIndex()
    {
        return channelIndex;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        channelIndex = json.getInteger("device.channel", -1);
        // A missing parameter key leaves the name null.
        parameterName = json.getString("device.parameter");
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        // The index is written even when it is -1, so a receiver's init reads back -1 either way.
        jsonObject.putNumber("device.channel", channelIndex);
        jsonObject.putString("device.parameter", parameterName);
        return jsonObject;
    }
}
