/*
 * Binds a channel description to the channel's thread-safe link partner list and status value map,
 * which callers change directly.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.IChannelDescription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel of a HomeMatic IP device. Its index is the one of its channel description.
 */
public class HMIPChannel implements IChannel {

	private IChannelDescription channelDescription;
	/**
	 * Copy-on-write, so iterating over the partners never fails while another thread adds or
	 * removes one.
	 */
	private final List<LinkPartner> linkPartners = new CopyOnWriteArrayList<LinkPartner>();
	/**
	 * A ConcurrentHashMap, so null parameter names or null values cannot be stored.
	 */
	private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

	public HMIPChannel(ChannelDescription channelDescription) {
		this.channelDescription = channelDescription;
	}

	@Override
	public int getIndex() {
		// The index comes from the current description, so setChannelDescription can change it.
		return channelDescription.getIndex();
	}

	@Override
	public IChannelDescription getChannelDescription() {
		return channelDescription;
	}

	@Override
	public void setChannelDescription(IChannelDescription channelDescription) {
		this.channelDescription = channelDescription;
	}

	@Override
	public List<LinkPartner> getLinkPartners() {
		// The live list, not a copy.
		return linkPartners;
	}

	@Override
	public Map<String, Object> getValues() {
		return values;
	}
}
