/*
 * Identifies the other end of a link as a device id plus a channel index. The two values are
 * serialised under "device.id" and "device.channel", the same id key DeviceDTO uses, after the
 * superclass's own fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/**
 * This class represents a link partner as business object.
 * 
 */
public class LinkPartnerDTO extends AbstractDataTransferObject
{
    private String linkPartnerId;
    private int channelIndex;

    public LinkPartnerDTO()
    {
    }

    public LinkPartnerDTO(final String linkPartnerId, final int channelIndex)
    {
        this.linkPartnerId = linkPartnerId;
        this.channelIndex = channelIndex;
    }

    public String getLinkPartnerId()
    {
        return linkPartnerId;
    }

    public void setLinkPartnerId(final String linkPartnerId)
    {
        this.linkPartnerId = linkPartnerId;
    }

    public int getChannelIndex()
    {
        return channelIndex;
    }

    public void setChannelIndex(final int channelIndex)
    {
        this.channelIndex = channelIndex;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        linkPartnerId = json.getString("device.id");
        // A missing channel reads as -1 rather than 0, so it can be told apart from a channel at
        // index 0.
        channelIndex = json.getInteger("device.channel", -1);
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putString("device.id", linkPartnerId);
        jsonObject.putNumber("device.channel", channelIndex);
        return jsonObject;
    }
}
