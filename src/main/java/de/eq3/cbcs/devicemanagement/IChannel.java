package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.IChannelDescription;

import java.util.List;
import java.util.Map;

/**
 * One channel of a device: its description and the partners it is linked with.
 */
public interface IChannel {

	int getIndex();

	IChannelDescription getChannelDescription();

	void setChannelDescription(IChannelDescription channelDescription);

	/**
	 * The channel's own list, so changes made to it are kept.
	 */
	List<LinkPartner> getLinkPartners();

	/**
	 * The last known status values of the channel, by parameter name.
	 */
	Map<String, Object> getValues();
}
