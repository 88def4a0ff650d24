package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.LinkPartner;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The configuration values of the link of a channel with a partner; equal for equal channel and partner.
 */
public class PersistentDeviceLinkConfiguration {

	private final int channelIndex;
	private LinkPartner linkPartner;
	private final HashMap<String, Object> configurationValues = new HashMap<String, Object>();

	/** With setDefault, the values start as the defaults of the channel's LINK paramset. */
	public PersistentDeviceLinkConfiguration(IChannel channel, int channelIndex, LinkPartner linkPartner, boolean setDefault) {
		this.channelIndex = channelIndex;
		this.linkPartner = linkPartner;
		ConfigurationDescription description = setDefault && channel != null
				? channel.getChannelDescription().getChannelTypeDescription().getLinkConfigurationDescription() : null;
		if (description != null) {
			for (ConfigurationParameter parameter : description.getParameters()) {
				configurationValues.put(parameter.getName(), parameter.getDefaultValue());
			}
		}
	}

	/** a link configuration with a copy of the values, as read back from storage */
	public PersistentDeviceLinkConfiguration(int channelIndex, LinkPartner linkPartner, Map<String, Object> values) {
		this(null, channelIndex, linkPartner, false);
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

	/** replaces the partner by an equal one, e.g. the channel's own instance */
	void setLinkPartner(LinkPartner linkPartner) {
		this.linkPartner = linkPartner;
	}

	/** the values themselves, not a copy */
	public Map<String, Object> getConfigurationValues() {
		return configurationValues;
	}

	/** existing names are overwritten, others kept */
	public void setConfigurationValues(Map<String, Object> values) {
		configurationValues.putAll(values);
	}

	public void removeConfigurationValue(String parameterName) {
		configurationValues.remove(parameterName);
	}

	@Override
	public int hashCode() {
		return 31 * channelIndex + Objects.hashCode(linkPartner);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PersistentDeviceLinkConfiguration && channelIndex == ((PersistentDeviceLinkConfiguration) obj).channelIndex
				&& Objects.equals(linkPartner, ((PersistentDeviceLinkConfiguration) obj).linkPartner);
	}

	@Override
	public String toString() {
		return "PersistentDeviceLinkConfiguration [" + channelIndex + " -> " + linkPartner + " : " + configurationValues + "]";
	}
}
