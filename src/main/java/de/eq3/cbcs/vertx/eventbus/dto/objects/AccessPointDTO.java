/*
 * Holds an access point's id and inclusion mode and converts them to and from JSON under the flat
 * keys "accesspoint.id" and "accesspoint.inclusionmode". Both init and toJson call the superclass
 * first, so inherited fields travel with these two.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/**
 * This class represents an access point as business object.
 * 
 */
public class AccessPointDTO extends AbstractDataTransferObject
{
    private String accessPointId;
    private String inclusionMode;

    public AccessPointDTO()
    {
    }

    public AccessPointDTO(final String accessPointId, final String inclusionMode)
    {
        this.accessPointId = accessPointId;
        this.inclusionMode = inclusionMode;
    }

    public String getAccessPointId()
    {
        return accessPointId;
    }

    public void setAccessPointId(final String accessPointId)
    {
        this.accessPointId = accessPointId;
    }

    public String getInclusionMode()
    {
        return inclusionMode;
    }

    public void setInclusionMode(final String inclusionMode)
    {
        this.inclusionMode = inclusionMode;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // init overwrites both fields, so a key missing from the JSON leaves that field null even
        // if it was set before.
        accessPointId = json.getString("accesspoint.id");
        inclusionMode = json.getString("accesspoint.inclusionmode");
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putString("accesspoint.id", accessPointId);
        jsonObject.putString("accesspoint.inclusionmode", inclusionMode);
        return jsonObject;
    }
}
