/*
 * Adds a device id to an access point command. Its init calls super.init before reading
 * "device.id", and toJson adds the key to the object its parent built, so the keys of every level
 * end up in one flat JSON object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import org.vertx.java.core.json.JsonObject;

/**
 * A command addressed to one device of an access point.
 */
public class DeviceCommandDTO extends AccessPointCommandDTO
{
    private String deviceId;

    public DeviceCommandDTO()
    {
    }

    public DeviceCommandDTO(final BackendCommandType commandType, final String accessPointId, final String deviceId, final String callerId,
            final int requestId)
    {
        super(commandType, accessPointId, callerId, requestId);
        this.deviceId = deviceId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // An absent key sets the id to null.
        deviceId = json.getString("device.id");
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putString("device.id", deviceId);
        return jsonObject;
    }
}
