/*
 * Adds a channel index to a device command. The init chain runs the base, access point, device and
 * then this class, each reading its own keys from the same JSON object. The link and channel-value
 * commands extend it.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import org.vertx.java.core.json.JsonObject;

/**
 * A command addressed to one channel of a device.
 */
public class DeviceChannelCommandDTO extends DeviceCommandDTO
{
    private int channelIndex = -1;

    public DeviceChannelCommandDTO()
    {
    }

    public DeviceChannelCommandDTO(final BackendCommandType commandType, final String accessPointId, final String deviceId,
            final int channelIndex, final String callerId, final int requestId)
    {
        super(commandType, accessPointId, deviceId, callerId, requestId);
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
        // An absent "device.channel" gives -1, the no-arg default, so a command without a channel
        // is never read as channel 0.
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
