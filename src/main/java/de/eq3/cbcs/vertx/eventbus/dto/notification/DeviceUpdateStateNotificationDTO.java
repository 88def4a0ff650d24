/*
 * Adds a firmware update state and a firmware version number to the device notification. The state
 * is kept as its name in text. Both go under "device.updatestate" and "device.version" after the
 * parent's keys.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import org.vertx.java.core.json.JsonObject;

/**
 * A notification that the firmware update state of a device changed; carries the state's name and
 * the device's firmware version.
 */
public class DeviceUpdateStateNotificationDTO extends DeviceNotificationDTO
{
    private String updateState;
    /**
     * Defaults to 0 when unset, unlike the -1 used for channel indexes; init also gives 0 for a
     * missing key.
     */
    private int firmwareVersion;

    public DeviceUpdateStateNotificationDTO()
    {
    }

    public DeviceUpdateStateNotificationDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final String updateState, final int firmwareVersion)
    {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        this.updateState = updateState;
        this.firmwareVersion = firmwareVersion;
    }

    public String getUpdateState()
    {
        return updateState;
    }

    /**
     * The firmware version, 0 if none was sent.
     */
    public int getFirmwareVersion()
    {
        return firmwareVersion;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // The state stays plain text: a missing key gives null, and no check against a set of
        // known states is made here.
        updateState = json.getString("device.updatestate");
        firmwareVersion = json.getInteger("device.version", 0);
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putString("device.updatestate", updateState);
        jsonObject.putNumber("device.version", firmwareVersion);
        return jsonObject;
    }
}
