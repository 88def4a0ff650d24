/*
 * Adds the access point id to the base command fields and is the parent of the device-level
 * commands. Its init and toJson call super first, so the JSON holds command.type, caller.id and
 * request.id beside "accesspoint.id".
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import org.vertx.java.core.json.JsonObject;

/**
 * A command addressed to one access point.
 */
public class AccessPointCommandDTO extends BaseCommandDTO
{
    private String accessPointId;

    public AccessPointCommandDTO()
    {
    }

    public AccessPointCommandDTO(final BackendCommandType commandType, final String accessPointId, final String callerId, final int requestId)
    {
        super(commandType, callerId, requestId);
        this.accessPointId = accessPointId;
    }

    public String getAccessPointId()
    {
        return accessPointId;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // An absent key sets the id to null.
        accessPointId = json.getString("accesspoint.id");
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putString("accesspoint.id", accessPointId);
        return jsonObject;
    }
}
