/*
 * Extends the channel-values command with a byte address that travels as upper-case hex text under
 * "device.deviantaddress". ByteArrayUtils converts in both directions, so a round trip through
 * toJson and init gives equal bytes.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.util.Map;

import org.vertx.java.core.json.JsonObject;

/**
 * Sets values of a device channel, sent to a radio address other than the device's own (hex
 * text on the wire).
 */
public class DeviceChannelValuesDeviantAddressCommandDTO extends DeviceChannelValuesCommandDTO
{
    private byte[] deviantAddress;

    public DeviceChannelValuesDeviantAddressCommandDTO()
    {
    }

    public DeviceChannelValuesDeviantAddressCommandDTO(final BackendCommandType commandType, final String accessPointId,
            final String deviceId, final int channelIndex, final Map<String, Object> values, final byte[] deviantAddress,
            final String callerId, final int requestId)
    {
        super(commandType, accessPointId, deviceId, channelIndex, values, callerId, requestId);
        this.deviantAddress = deviantAddress;
    }

    public byte[] getDeviantAddress()
    {
        return deviantAddress;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // A missing key gives null. Odd-length or non-hex text throws IllegalArgumentException
        // after the inherited fields are already set. For example, "1a2b" becomes the bytes 0x1A,
        // 0x2B.
        deviantAddress = ByteArrayUtils.getByteArray(json.getString("device.deviantaddress"));
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        // Null bytes are written as a null string.
        jsonObject.putString("device.deviantaddress", ByteArrayUtils.getHexString(deviantAddress));
        return jsonObject;
    }
}
