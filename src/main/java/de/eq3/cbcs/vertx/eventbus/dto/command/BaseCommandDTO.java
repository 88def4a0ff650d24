package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/**
 * The fields every backend command carries: its type and who asked under which request id. The
 * answering notifications carry the same caller id and request id.
 */
public class BaseCommandDTO extends AbstractDataTransferObject implements ICommandDTO
{
    private BackendCommandType commandType = BackendCommandType.UNKNOWN;
    private String callerId;
    private int requestId = -1;

    public BaseCommandDTO()
    {
    }

    public BaseCommandDTO(final BackendCommandType commandType, final String callerId, final int requestId)
    {
        this.commandType = commandType;
        this.callerId = callerId;
        this.requestId = requestId;
    }

    @Override
    public BackendCommandType getCommandType()
    {
        return commandType;
    }

    @Override
    public String getCallerId()
    {
        return callerId;
    }

    @Override
    public int getRequestId()
    {
        return requestId;
    }

    /**
     * An absent or unknown type gives UNKNOWN, an absent request id -1.
     */
    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        commandType = BackendCommandType.getByValue(json.getString("command.type"));
        callerId = json.getString("caller.id");
        requestId = json.getInteger("request.id", -1);
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putString("command.type", commandType == null ? null : commandType.getValue());
        jsonObject.putString("caller.id", callerId);
        jsonObject.putNumber("request.id", requestId);
        return jsonObject;
    }
}
