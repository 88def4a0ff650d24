package de.eq3.cbcs.vertx.eventbus.dto.notification;

import org.vertx.java.core.json.JsonObject;

/**
 * A notification that a device channel sent a command to the central (e.g. a button press). The
 * command type travels as its int value.
 */
public class CentralDeviceCommandNotificationDTO extends DeviceNotificationDTO
{
    private int channelIndex = -1;
    private CentralDeviceCommandType centralDeviceCommandType = CentralDeviceCommandType.UNKNOWN;

    public CentralDeviceCommandNotificationDTO()
    {
    }

    public CentralDeviceCommandNotificationDTO(final String accessPointId, final String deviceId, final int channelIndex,
            final String callerId, final int requestId, final BackendNotificationType notificationType,
            final CentralDeviceCommandType centralDeviceCommandType)
    {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        this.channelIndex = channelIndex;
        this.centralDeviceCommandType = centralDeviceCommandType;
    }

    /**
     * The channel index, -1 if none was sent.
     */
    public int getChannelIndex()
    {
        return channelIndex;
    }

    /**
     * UNKNOWN if none or an unknown value was sent.
     */
    public CentralDeviceCommandType getCentralDeviceCommandType()
    {
        return centralDeviceCommandType;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        channelIndex = json.getInteger("device.channel", -1);
        centralDeviceCommandType = CentralDeviceCommandType.fromValue(json.getInteger("device.centralcommand",
                CentralDeviceCommandType.UNKNOWN.getValue()));
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putNumber("device.channel", channelIndex);
        final CentralDeviceCommandType type = centralDeviceCommandType == null ? CentralDeviceCommandType.UNKNOWN : centralDeviceCommandType;
        jsonObject.putNumber("device.centralcommand", (int) type.getValue());
        return jsonObject;
    }
}
