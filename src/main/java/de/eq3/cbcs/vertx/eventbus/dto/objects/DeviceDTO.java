/*
 * Represents a device: its id, a nested type object, current and available firmware versions, and
 * inclusion and update states as strings. init reads flat "device.*" keys and hands the nested
 * "device.type" object to DeviceTypeDTO. toJson writes the same keys, so output from one can be
 * read by the other.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/**
 * This class represents a device as business object.
 * 
 */
public class DeviceDTO extends AbstractDataTransferObject
{
    private String deviceId;
    /**
     * After init this is never null, because init always assigns a new instance.
     */
    private DeviceTypeDTO typeDTO;
    private int firmwareVersion;
    private int availableFirmwareVersion;
    private String inclusionState;
    private String updateState;

    public DeviceDTO()
    {
    }

    public DeviceDTO(final String deviceId, final DeviceTypeDTO typeDTO, final int firmwareVersion, final int availableFirmwareVersion,
            final String inclusionState, final String updateState)
    {
        this.deviceId = deviceId;
        this.typeDTO = typeDTO;
        this.firmwareVersion = firmwareVersion;
        this.availableFirmwareVersion = availableFirmwareVersion;
        this.inclusionState = inclusionState;
        this.updateState = updateState;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(final String deviceId)
    {
        this.deviceId = deviceId;
    }

    public DeviceTypeDTO getTypeDTO()
    {
        return typeDTO;
    }

    public void setTypeDTO(final DeviceTypeDTO typeDTO)
    {
        this.typeDTO = typeDTO;
    }

    public int getFirmwareVersion()
    {
        return firmwareVersion;
    }

    public void setFirmwareVersion(final int firmwareVersion)
    {
        this.firmwareVersion = firmwareVersion;
    }

    public int getAvailableFirmwareVersion()
    {
        return availableFirmwareVersion;
    }

    public void setAvailableFirmwareVersion(final int availableFirmwareVersion)
    {
        this.availableFirmwareVersion = availableFirmwareVersion;
    }

    public String getInclusionState()
    {
        return inclusionState;
    }

    public void setInclusionState(final String inclusionState)
    {
        this.inclusionState = inclusionState;
    }

    public String getUpdateState()
    {
        return updateState;
    }

    public void setUpdateState(final String updateState)
    {
        this.updateState = updateState;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        deviceId = json.getString("device.id");
        final JsonObject type = json.getObject("device.type");
        // The instance is created before the null check, so a message without "device.type" still
        // gives a type object. Its fields then keep Java defaults (id 0, manufacturer code 0),
        // whereas an empty but present type object gives -1 for both through DeviceTypeDTO.init.
        typeDTO = new DeviceTypeDTO();
        if (type != null)
        {
            typeDTO.init(type);
        }
        // A missing version key reads as 0 for both firmware fields.
        firmwareVersion = json.getInteger("device.version", 0);
        availableFirmwareVersion = json.getInteger("device.availableversion", 0);
        inclusionState = json.getString("device.inclusionstate");
        updateState = json.getString("device.updatestate");
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putString("device.id", deviceId);
        // The nested type is written as its own object under the same key init reads it from.
        jsonObject.putObject("device.type", typeDTO.toJson());
        jsonObject.putNumber("device.version", firmwareVersion);
        jsonObject.putNumber("device.availableversion", availableFirmwareVersion);
        jsonObject.putString("device.inclusionstate", inclusionState);
        jsonObject.putString("device.updatestate", updateState);
        return jsonObject;
    }
}
