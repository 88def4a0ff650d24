/*
 * Adds a channel index to the device values notification. The parent holds the name-to-value map:
 * the constructor passes the map straight through, and the parent handles the map's JSON.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import java.util.Map;

import org.vertx.java.core.json.JsonObject;

/**
 * A notification carrying parameter values (name to value) of one device channel.
 */
public class DeviceChannelValuesNotificationDTO extends DeviceValuesNotificationDTO
{
    private int channelIndex = -1;

    public DeviceChannelValuesNotificationDTO()
    {
    }

    public DeviceChannelValuesNotificationDTO(final String accessPointId, final String deviceId, final int channelIndex,
            final String callerId, final int requestId, final BackendNotificationType notificationType, final Map<String, Object> values)
    {
        super(accessPointId, deviceId, callerId, requestId, notificationType, values);
        this.channelIndex = channelIndex;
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
        // Read after the parent's init has filled the values; a missing key gives -1.
        channelIndex = json.getInteger("device.channel", -1);
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putNumber("device.channel", channelIndex);
        return jsonObject;
    }
}
