/*
 * Extends a device command with the device's key bytes and a key mode. The key goes over the bus
 * as upper-case hex under "device.key", converted by ByteArrayUtils, and the mode goes as a number
 * under "device.keymode".
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.util.core.ByteArrayUtils;

import org.vertx.java.core.json.JsonObject;

/**
 * Allows the inclusion of one device with the key it brings; the key travels as hex text.
 */
public class DeviceInclusionWithKeyCommandDTO extends DeviceCommandDTO
{
    private byte[] deviceKey;
    /**
     * This is -1 when no mode was given: the no-arg constructor leaves it at -1, and init uses -1
     * for an absent key.
     */
    private int deviceKeyMode = -1;

    public DeviceInclusionWithKeyCommandDTO()
    {
    }

    public DeviceInclusionWithKeyCommandDTO(final BackendCommandType commandType, final String accessPointId, final String deviceId,
            final byte[] deviceKey, final int deviceKeyMode, final String callerId, final int requestId)
    {
        super(commandType, accessPointId, deviceId, callerId, requestId);
        this.deviceKey = deviceKey;
        this.deviceKeyMode = deviceKeyMode;
    }

    public byte[] getDeviceKey()
    {
        return deviceKey;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // An absent key gives a null key, and malformed hex throws IllegalArgumentException from
        // ByteArrayUtils.
        deviceKey = ByteArrayUtils.getByteArray(json.getString("device.key"));
        deviceKeyMode = json.getInteger("device.keymode", -1);
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putString("device.key", ByteArrayUtils.getHexString(deviceKey));
        jsonObject.putNumber("device.keymode", deviceKeyMode);
        return jsonObject;
    }
}
