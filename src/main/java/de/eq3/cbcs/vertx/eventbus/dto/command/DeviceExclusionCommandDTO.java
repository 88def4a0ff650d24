package de.eq3.cbcs.vertx.eventbus.dto.command;

import org.vertx.java.core.json.JsonObject;

/**
 * Excludes a device. With force the device is removed here without telling it; flags are the
 * delete flags of the legacy API (0x01 reset, 0x02 force, 0x04 defer).
 */
public class DeviceExclusionCommandDTO extends DeviceCommandDTO
{
    private boolean force;
    private int flags;

    public DeviceExclusionCommandDTO()
    {
    }

    public DeviceExclusionCommandDTO(final BackendCommandType commandType, final String accessPointId, final String deviceId,
            final boolean force, final int flags, final String callerId, final int requestId)
    {
        super(commandType, accessPointId, deviceId, callerId, requestId);
        this.force = force;
        this.flags = flags;
    }

    public boolean isForce()
    {
        return force;
    }

    /**
     * Absent keys give false and 0.
     */
    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        force = json.getBoolean("device.exclusion.force", false);
        flags = json.getInteger("device.exclusion.flags", 0);
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putBoolean("device.exclusion.force", force);
        jsonObject.putNumber("device.exclusion.flags", flags);
        return jsonObject;
    }
}
