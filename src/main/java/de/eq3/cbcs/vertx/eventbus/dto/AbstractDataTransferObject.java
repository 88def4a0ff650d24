package de.eq3.cbcs.vertx.eventbus.dto;

import org.vertx.java.core.json.JsonObject;

/**
 * Base of the objects sent over the event bus as JSON. Subclasses read their keys in init after
 * super.init and write them in toJson into the object that super.toJson returns.
 */
public abstract class AbstractDataTransferObject
{
    /**
     * Fills this object from the given JSON. Keys that are absent leave defaults.
     */
    public void init(final JsonObject json)
    {
    }

    /**
     * Returns a new JSON object holding this object's fields.
     */
    public JsonObject toJson()
    {
        return new JsonObject();
    }
}
