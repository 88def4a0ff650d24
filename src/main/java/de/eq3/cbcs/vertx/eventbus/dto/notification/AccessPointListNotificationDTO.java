/*
 * Carries a list of access point objects under "list.accesspoint". init rebuilds the list from the
 * JSON array by letting each element fill a new AccessPointDTO, and toJson writes every entry back
 * through its own toJson. In both directions the parent's fields are handled first.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.objects.AccessPointDTO;

import java.util.ArrayList;
import java.util.List;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * A notification carrying the known access points, as an array under "list.accesspoint".
 */
public class AccessPointListNotificationDTO extends BaseNotificationDTO
{
    private List<AccessPointDTO> accessPointDTOs = new ArrayList<>();

    public AccessPointListNotificationDTO()
    {
    }

    public AccessPointListNotificationDTO(final String callerId, final int requestId, final BackendNotificationType notificationType,
            final List<AccessPointDTO> accessPointDTOs)
    {
        super(callerId, requestId, notificationType);
        // A null list is replaced with an empty one, so toJson can loop over it without a null
        // check.
        this.accessPointDTOs = accessPointDTOs == null ? new ArrayList<AccessPointDTO>() : accessPointDTOs;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // The list is replaced rather than added to, so a second init keeps no entries from the
        // first; a missing array leaves it empty.
        accessPointDTOs = new ArrayList<>();
        final JsonArray array = json.getArray("list.accesspoint");
        if (array != null)
        {
            for (final Object element : array)
            {
                final AccessPointDTO accessPointDTO = new AccessPointDTO();
                accessPointDTO.init((JsonObject) element);
                accessPointDTOs.add(accessPointDTO);
            }
        }
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        final JsonArray array = new JsonArray();
        for (final AccessPointDTO accessPointDTO : accessPointDTOs)
        {
            array.addObject(accessPointDTO.toJson());
        }
        jsonObject.putArray("list.accesspoint", array);
        return jsonObject;
    }
}
