package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.util.Map;

import org.vertx.java.core.json.JsonObject;

/**
 * What a persistence keeps of a device: its record, its current and pending channel configuration
 * and the current and pending configuration of its links.
 */
public interface IPersistenceOperations
{
    /** the stored device, created with its default configuration if none is stored yet */
    PersistentDevice loadSpecificDevice(ShareableHMIPDevice device);

    /** stores the device durably */
    void saveDevice(PersistentDevice device);

    void saveDeviceConfiguration(ShareableHMIPDevice device, int channelIndex, Map<String, Object> parameters);

    void savePendingDeviceConfiguration(ShareableHMIPDevice device, int channelIndex, Map<String, Object> parameters,
            boolean optimize);

    JsonObject handleGetDeviceConfigurationCommand(ShareableHMIPDevice device, int channelIndex);

    JsonObject handleGetDevicePendingConfigurationCommand(ShareableHMIPDevice device, int channelIndex);

    void handleSaveDeviceLinkConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
            PersistentDevice deviceConfiguration, LinkPartner linkPartner, Map<String, Object> configParameters);

    void handleSaveDeviceLinkPendingConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
            PersistentDevice deviceConfiguration, LinkPartner linkPartner, Map<String, Object> configParameters,
            boolean optimize);

    JsonObject handleGetDeviceLinkConfigurationCommand(int channelIndex, PersistentDevice deviceConfiguration,
            LinkPartner linkPartner);

    void handleAddDeviceLinkCommand(ShareableHMIPDevice device, int channelIndex, PersistentDevice deviceConfiguration,
            LinkPartner linkPartner);

    void handleRemoveDeviceLinkCommand(int channelIndex, PersistentDevice deviceConfiguration, LinkPartner linkPartner);
}
