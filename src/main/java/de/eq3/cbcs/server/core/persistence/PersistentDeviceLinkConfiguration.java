package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.LinkPartner;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration values of one link: a channel of a device and its link partner. Two link
 * configurations are equal when channel index and link partner (device id and channel) are.
 */
public class PersistentDeviceLinkConfiguration {

	private final int channelIndex;
	private LinkPartner linkPartner;
	private final HashMap<String, Object> configurationValues = new HashMap<String, Object>();

	/**
	 * Creates the configuration of a link of the given channel.
	 * 
	 * @param channel
	 *            the channel owning the link, whose link description gives the default values
	 * @param channelIndex
	 *            index of the channel
	 * @param linkPartner
	 *            the partner of the link
	 * @param setDefault
	 *            <code>true</code> if the default values of the link description should be set
	 */
	public PersistentDeviceLinkConfiguration(IChannel channel, int channelIndex, LinkPartner linkPartner, boolean setDefault) {
		this.channelIndex = channelIndex;
		this.linkPartner = linkPartner;
		if (setDefault && channel != null && channel.getChannelDescription() != null
				&& channel.getChannelDescription().getChannelTypeDescription() != null) {
			ConfigurationDescription description = channel.getChannelDescription().getChannelTypeDescription().getLinkConfigurationDescription();
			// A channel type without link description gives an empty configuration.
			if (description != null) {
				for (ConfigurationParameter parameter : description.getParameters()) {
					configurationValues.put(parameter.getName(), parameter.getDefaultValue());
				}
			}
		}
	}

	/**
	 * Creates a link configuration holding a copy of the given values, as read back from storage.
	 */
	public PersistentDeviceLinkConfiguration(int channelIndex, LinkPartner linkPartner, Map<String, Object> values) {
		this.channelIndex = channelIndex;
		this.linkPartner = linkPartner;
		if (values != null) {
			configurationValues.putAll(values);
		}
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	public LinkPartner getLinkPartner() {
		return linkPartner;
	}

	/**
	 * Replaces the partner by an equal one, e.g. the instance in the channel's partner list, so
	 * its state is the one that gets stored.
	 */
	void setLinkPartner(LinkPartner linkPartner) {
		this.linkPartner = linkPartner;
	}

	/**
	 * The values themselves, not a copy.
	 */
	public Map<String, Object> getConfigurationValues() {
		return configurationValues;
	}

	/**
	 * Existing names are overwritten, names not in the map are kept.
	 */
	public void setConfigurationValues(Map<String, Object> values) {
		configurationValues.putAll(values);
	}

	public void removeConfigurationValue(String parameterName) {
		configurationValues.remove(parameterName);
	}

	@Override
	public int hashCode() {
		return 31 * channelIndex + (linkPartner == null ? 0 : linkPartner.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PersistentDeviceLinkConfiguration)) {
			return false;
		}
		PersistentDeviceLinkConfiguration other = (PersistentDeviceLinkConfiguration) obj;
		return channelIndex == other.channelIndex
				&& (linkPartner == null ? other.linkPartner == null : linkPartner.equals(other.linkPartner));
	}

	@Override
	public String toString() {
		return "PersistentDeviceLinkConfiguration [" + channelIndex + " -> " + linkPartner + " : " + configurationValues + "]";
	}
}
