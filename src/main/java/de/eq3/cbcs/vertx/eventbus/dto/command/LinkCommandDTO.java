package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import org.vertx.java.core.json.JsonObject;

/**
 * A command about the link from a sender channel (the device and channel of this command) to a
 * receiver channel (the link partner, nested under "link.partner").
 */
public class LinkCommandDTO extends DeviceChannelCommandDTO
{
    private LinkPartnerDTO linkPartner;

    public LinkCommandDTO()
    {
    }

    public LinkCommandDTO(final BackendCommandType commandType, final String accessPointId, final String deviceId, final int channelIndex,
            final LinkPartnerDTO linkPartner, final String callerId, final int requestId)
    {
        super(commandType, accessPointId, deviceId, channelIndex, callerId, requestId);
        this.linkPartner = linkPartner;
    }

    /**
     * The receiver, null if none was sent.
     */
    public LinkPartnerDTO getLinkPartner()
    {
        return linkPartner;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        final JsonObject partner = json.getObject("link.partner");
        if (partner != null)
        {
            linkPartner = new LinkPartnerDTO();
            linkPartner.init(partner);
        }
        else
        {
            linkPartner = null;
        }
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putObject("link.partner", linkPartner == null ? null : linkPartner.toJson());
        return jsonObject;
    }
}
