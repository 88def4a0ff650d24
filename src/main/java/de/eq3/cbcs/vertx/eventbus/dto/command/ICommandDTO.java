package de.eq3.cbcs.vertx.eventbus.dto.command;

import org.vertx.java.core.json.JsonObject;

/**
 * The payload of a backend command on the event bus.
 */
public interface ICommandDTO
{
    void init(JsonObject json);

    JsonObject toJson();

    BackendCommandType getCommandType();

    String getCallerId();

    int getRequestId();
}
