package de.eq3.cbcs.server.core.vertx.dto.persistence;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.json.JsonObject;

/**
 * A persistence command with configuration values and, for link commands, the link partner.
 */
public class PersistenceCommandDTO extends PersistenceDeviceChannelCommandDTO
{
    private Map<String, Object> values = new HashMap<>();
    private String linkPartnerId;
    private int linkPartnerChannel = -1;
    private boolean optimize;

    public PersistenceCommandDTO()
    {
    }

    /** a command on a device, or on all (device id null) */
    public PersistenceCommandDTO(final PersistenceCommandType commandType, final String deviceId)
    {
        super(commandType, deviceId, -1);
    }

    /** a command on the configuration of a channel; values may be null */
    public PersistenceCommandDTO(final PersistenceCommandType commandType, final String deviceId, final int channelIndex,
            final Map<String, Object> values, final boolean optimize)
    {
        this(commandType, deviceId, channelIndex, null, -1, values, optimize);
    }

    /** a command on a link of a channel; values may be null */
    public PersistenceCommandDTO(final PersistenceCommandType commandType, final String deviceId, final int channelIndex,
            final String linkPartnerId, final int linkPartnerChannel, final Map<String, Object> values,
            final boolean optimize)
    {
        super(commandType, deviceId, channelIndex);
        this.linkPartnerId = linkPartnerId;
        this.linkPartnerChannel = linkPartnerChannel;
        if (values != null)
        {
            this.values = values;
        }
        this.optimize = optimize;
    }

    /** never null */
    public Map<String, Object> getValues()
    {
        return values;
    }

    public String getLinkPartnerId()
    {
        return linkPartnerId;
    }

    /** -1 if none was sent */
    public int getLinkPartnerChannel()
    {
        return linkPartnerChannel;
    }

    /** whether pending values equal to current ones are dropped */
    public boolean isOptimize()
    {
        return optimize;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        final JsonObject valuesObject = json.getObject("device.parameters.values");
        values = valuesObject != null ? valuesObject.toMap() : new HashMap<String, Object>();
        linkPartnerId = json.getString("link.partner.id");
        linkPartnerChannel = json.getInteger("link.partner.channel", -1);
        optimize = json.getBoolean("optimize", false);
    }

    @Override
    public JsonObject toJson()
    {
        return super.toJson().putObject("device.parameters.values", new JsonObject(values))
                .putString("link.partner.id", linkPartnerId).putNumber("link.partner.channel", linkPartnerChannel)
                .putBoolean("optimize", optimize);
    }
}
