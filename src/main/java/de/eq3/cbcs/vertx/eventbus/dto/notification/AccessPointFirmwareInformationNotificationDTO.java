/*
 * Adds a firmware version string and a radio address to the access point notification. On the wire
 * the address is hex text: toJson turns the bytes into hex and init parses the hex back into
 * bytes. Both steps run after the parent has handled its own fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.util.core.ByteArrayUtils;

import org.vertx.java.core.json.JsonObject;

/**
 * A notification carrying the firmware version of an access point's coprocessor and its radio
 * address (hex text on the wire).
 */
public class AccessPointFirmwareInformationNotificationDTO extends AccessPointNotificationDTO
{
    private String firmwareVersion;
    private byte[] address;

    public AccessPointFirmwareInformationNotificationDTO()
    {
    }

    public AccessPointFirmwareInformationNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final String firmwareVersion, final byte[] address)
    {
        super(accessPointId, callerId, requestId, notificationType);
        this.firmwareVersion = firmwareVersion;
        // The array is stored as given, so the caller and this notification share it.
        this.address = address;
    }

    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    public byte[] getAddress()
    {
        // Returns the stored array itself, so changing its bytes changes this notification.
        return address;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        firmwareVersion = json.getString("accesspoint.firmware");
        address = ByteArrayUtils.getByteArray(json.getString("accesspoint.address"));
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putString("accesspoint.firmware", firmwareVersion);
        jsonObject.putString("accesspoint.address", ByteArrayUtils.getHexString(address));
        return jsonObject;
    }
}
