package de.eq3.cbcs.vertx.eventbus.dto.notification;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.vertx.java.core.json.JsonObject;

/**
 * This class represents the payload of a notification message containing device values.
 * 
 */
public class DeviceValuesNotificationDTO extends DeviceNotificationDTO
{
    private Map<String, Object> values;

    public DeviceValuesNotificationDTO()
    {
    }

    public DeviceValuesNotificationDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final Map<String, Object> values)
    {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        this.values = values;
    }

    /**
     * The values by parameter name, an empty map if none were set.
     */
    public Map<String, Object> getDeviceParameters()
    {
        return values == null ? Collections.<String, Object> emptyMap() : values;
    }

    public Set<String> getDeviceParameterKeys()
    {
        return getDeviceParameters().keySet();
    }

    /**
     * The value of the named parameter, null if it was not sent.
     */
    public Object getDeviceParameter(final String name)
    {
        return getDeviceParameters().get(name);
    }

    /**
     * After init, values is never null, because an absent "device.parameters.values" object gives
     * an empty map. The base fields are read first by super.init.
     */
    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        final JsonObject valuesObject = json.getObject("device.parameters.values");
        if (valuesObject != null)
        {
            values = valuesObject.toMap();
        }
        else
        {
            values = new HashMap<>();
        }
    }

    /**
     * This uses the same key as init, so a serialized object reads back the same values.
     */
    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putObject("device.parameters.values", new JsonObject(values));
        return jsonObject;
    }
}
