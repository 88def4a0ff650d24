/*
 * Carries a persistence command addressed to a device, and optionally to one of its channels, over
 * the event bus as JSON. PersistenceCommandDTO extends it with values and link partner data and
 * chains onto its init and toJson. The command travels by its constant name, and -1 stands for no
 * channel.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/**
 * A persistence command addressed to a device, or to one of its channels.
 */
public class PersistenceDeviceChannelCommandDTO extends AbstractDataTransferObject
{
    private PersistenceCommandType commandType;
    private String deviceId;
    private int channelIndex = -1;

    public PersistenceDeviceChannelCommandDTO()
    {
    }

    public PersistenceDeviceChannelCommandDTO(final PersistenceCommandType commandType, final String deviceId,
            final int channelIndex)
    {
        this.commandType = commandType;
        this.deviceId = deviceId;
        this.channelIndex = channelIndex;
    }

    /** null if none or an unknown one was sent */
    public PersistenceCommandType getCommandType()
    {
        return commandType;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    /** -1 if none was sent */
    public int getChannelIndex()
    {
        return channelIndex;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // getByName maps an absent or unknown name to null instead of throwing, so callers must
        // check the command type for null.
        commandType = PersistenceCommandType.getByName(json.getString("persistence.command"));
        deviceId = json.getString("device.id");
        channelIndex = json.getInteger("device.channel", -1);
    }

    @Override
    public JsonObject toJson()
    {
        // A null command type is written as a null name, which init reads back as null.
        return super.toJson().putString("persistence.command", commandType == null ? null : commandType.name())
                .putString("device.id", deviceId).putNumber("device.channel", channelIndex);
    }
}
