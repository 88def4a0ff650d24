package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.IChannelDescription;

import java.util.List;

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
}
