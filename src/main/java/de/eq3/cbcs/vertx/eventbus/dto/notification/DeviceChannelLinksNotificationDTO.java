/*
 * Adds a channel index and a list of link partners to the device notification. init reads
 * "device.channel" (default -1) and rebuilds the partner list, letting each array element fill a
 * new LinkPartnerDTO; toJson writes the index and every partner through its own toJson. Both
 * methods delegate to the parent first, so the access point, device and base keys travel
 * alongside.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import java.util.ArrayList;
import java.util.List;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * A notification carrying the link partners of one device channel, as an array under
 * "list.linkpartner".
 */
public class DeviceChannelLinksNotificationDTO extends DeviceNotificationDTO
{
    private int channelIndex = -1;
    private List<LinkPartnerDTO> linkPartners = new ArrayList<>();

    public DeviceChannelLinksNotificationDTO()
    {
    }

    public DeviceChannelLinksNotificationDTO(final String accessPointId, final String deviceId, final int channelIndex, final String callerId,
            final int requestId, final BackendNotificationType notificationType, final List<LinkPartnerDTO> linkPartners)
    {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        this.channelIndex = channelIndex;
        // A null list becomes an empty one, which keeps the getter's never-null promise and lets
        // toJson loop without a null check.
        this.linkPartners = linkPartners == null ? new ArrayList<LinkPartnerDTO>() : linkPartners;
    }

    /**
     * The channel index, -1 if none was sent.
     */
    public int getChannelIndex()
    {
        return channelIndex;
    }

    /**
     * Never null; empty if no list was sent.
     */
    public List<LinkPartnerDTO> getLinkPartners()
    {
        return linkPartners;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        channelIndex = json.getInteger("device.channel", -1);
        // A fresh list on every init, so no partners from an earlier call remain; a missing array
        // leaves it empty.
        linkPartners = new ArrayList<>();
        final JsonArray array = json.getArray("list.linkpartner");
        if (array != null)
        {
            for (final Object element : array)
            {
                final LinkPartnerDTO linkPartner = new LinkPartnerDTO();
                // Each array element is cast to a JSON object, so an element of any other type
                // makes the cast throw.
                linkPartner.init((JsonObject) element);
                linkPartners.add(linkPartner);
            }
        }
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putNumber("device.channel", channelIndex);
        final JsonArray array = new JsonArray();
        for (final LinkPartnerDTO linkPartner : linkPartners)
        {
            array.addObject(linkPartner.toJson());
        }
        jsonObject.putArray("list.linkpartner", array);
        return jsonObject;
    }
}
