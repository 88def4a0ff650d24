/*
 * Carries a list of DeviceDTO objects for an access point notification, as a JSON array under
 * "list.device". init builds one DeviceDTO per array element, each filled by its own init. toJson
 * writes each device's JSON into a new array, so the order of the devices is kept in both
 * directions.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;

import java.util.ArrayList;
import java.util.List;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * A notification carrying devices of an access point (a device list, or the devices that were
 * included or are ready for an update), as an array under "list.device".
 */
public class AccessPointDevicesNotificationDTO extends AccessPointNotificationDTO
{
    private List<DeviceDTO> deviceDTOs = new ArrayList<>();

    public AccessPointDevicesNotificationDTO()
    {
    }

    public AccessPointDevicesNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final List<DeviceDTO> deviceDTOs)
    {
        super(accessPointId, callerId, requestId, notificationType);
        // The given list is kept itself rather than copied; null becomes an empty list.
        this.deviceDTOs = deviceDTOs == null ? new ArrayList<DeviceDTO>() : deviceDTOs;
    }

    /**
     * Never null; empty if no list was sent.
     */
    public List<DeviceDTO> getDeviceDTOs()
    {
        return deviceDTOs;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // A fresh list is created each time, so a second init does not append to the devices of
        // the first, and a missing "list.device" leaves it empty.
        deviceDTOs = new ArrayList<>();
        final JsonArray array = json.getArray("list.device");
        if (array != null)
        {
            for (final Object element : array)
            {
                final DeviceDTO deviceDTO = new DeviceDTO();
                // Each element must be a JSON object, otherwise the cast throws
                // ClassCastException.
                deviceDTO.init((JsonObject) element);
                deviceDTOs.add(deviceDTO);
            }
        }
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        final JsonArray array = new JsonArray();
        for (final DeviceDTO deviceDTO : deviceDTOs)
        {
            array.addObject(deviceDTO.toJson());
        }
        // The array is written even when it is empty, so the JSON from this method always contains
        // "list.device".
        jsonObject.putArray("list.device", array);
        return jsonObject;
    }
}
