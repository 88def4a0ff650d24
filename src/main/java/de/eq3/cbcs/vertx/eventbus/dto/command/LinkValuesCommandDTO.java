/*
 * Carries parameter values for the link between a sender channel and a link partner.
 * LinkCommandDTO supplies the sender ids and the nested "link.partner" object. This class adds the
 * map under "device.parameters.values", the same key DeviceChannelValuesCommandDTO uses, so the
 * two JSON shapes differ by the link partner.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.json.JsonObject;

/**
 * Sets parameter values (name to value) of a link.
 */
public class LinkValuesCommandDTO extends LinkCommandDTO
{
    private Map<String, Object> values = new HashMap<>();

    public LinkValuesCommandDTO()
    {
    }

    public LinkValuesCommandDTO(final BackendCommandType commandType, final String accessPointId, final String deviceId,
            final int channelIndex, final LinkPartnerDTO linkPartner, final Map<String, Object> values, final String callerId,
            final int requestId)
    {
        super(commandType, accessPointId, deviceId, channelIndex, linkPartner, callerId, requestId);
        // The map is stored itself rather than copied; null becomes an empty map, so getValues
        // never returns null.
        this.values = values == null ? new HashMap<String, Object>() : values;
    }

    /**
     * Never null; empty if no values were sent.
     */
    public Map<String, Object> getValues()
    {
        return values;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        final JsonObject valuesObject = json.getObject("device.parameters.values");
        // A missing key gives a fresh empty map, which replaces any earlier values.
        values = valuesObject == null ? new HashMap<String, Object>() : valuesObject.toMap();
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putObject("device.parameters.values", new JsonObject(values));
        return jsonObject;
    }
}
