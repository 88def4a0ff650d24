package de.eq3.cbcs.devicedescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes a kind of channel: its state parameters (VALUES paramset), its configuration (MASTER
 * paramset, list 0 or 1), the configuration of each of its links (LINK paramset, list 3) and the
 * link types it can send or receive. Built by ChannelTypeReader and shared by all channels of the
 * type; its lists cannot be changed.
 */
public class ChannelTypeDescription {

	private final String name;
	private final ChannelType channelType;
	private final List<StateParameter> stateParameters;
	private final ConfigurationDescription configurationDescription;
	private final ConfigurationDescription linkConfigurationDescription;
	private final List<LinkType> linkSenderTypes;
	private final List<LinkType> linkReceiverTypes;

	/**
	 * @param configurationDescription MASTER paramset, may be null
	 * @param linkConfigurationDescription LINK paramset, may be null
	 */
	public ChannelTypeDescription(String name, ChannelType channelType, List<StateParameter> stateParameters,
			ConfigurationDescription configurationDescription, ConfigurationDescription linkConfigurationDescription,
			List<LinkType> linkSenderTypes, List<LinkType> linkReceiverTypes) {
		this.name = name;
		this.channelType = channelType;
		this.stateParameters = unmodifiable(stateParameters);
		this.configurationDescription = configurationDescription;
		this.linkConfigurationDescription = linkConfigurationDescription;
		this.linkSenderTypes = unmodifiable(linkSenderTypes);
		this.linkReceiverTypes = unmodifiable(linkReceiverTypes);
	}

	private static <T> List<T> unmodifiable(List<T> list) {
		return Collections.unmodifiableList(list == null ? new ArrayList<T>() : new ArrayList<T>(list));
	}

	/**
	 * @return the channel type name, e.g. "SWITCH_VIRTUAL_RECEIVER"
	 */
	public String getName() {
		return name;
	}

	public ChannelType getChannelType() {
		return channelType;
	}

	/**
	 * @return the VALUES paramset
	 */
	public List<StateParameter> getStateParameters() {
		return stateParameters;
	}

	/**
	 * @return the MASTER paramset, or null if the channel type has none
	 */
	public ConfigurationDescription getConfigurationDescription() {
		return configurationDescription;
	}

	/**
	 * @return the LINK paramset, or null if links of this channel carry no configuration
	 */
	public ConfigurationDescription getLinkConfigurationDescription() {
		return linkConfigurationDescription;
	}

	public List<LinkType> getLinkSenderTypes() {
		return linkSenderTypes;
	}

	public List<LinkType> getLinkReceiverTypes() {
		return linkReceiverTypes;
	}

	@Override
	public String toString() {
		return "ChannelTypeDescription [name=" + name + ", channelType=" + channelType + "]";
	}
}
