/*
 * Describes a kind of channel by name and ChannelType, together with its state parameters, its
 * MASTER and LINK paramsets and the link types it sends and receives. The three lists are copied
 * into unmodifiable lists at construction, so later changes to the caller's lists do not show
 * here. The two paramsets are kept as given and may be null.
 */
package de.eq3.cbcs.devicedescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A kind of channel: its state parameters (VALUES paramset), configuration (MASTER, list 0 or 1),
 * link configuration (LINK, list 3) and the link types it can send or receive. Its lists cannot
 * be changed.
 */
public class ChannelTypeDescription {

	private final String name;
	private final ChannelType channelType;
	private final List<StateParameter> stateParameters;
	private final ConfigurationDescription configurationDescription;
	private final ConfigurationDescription linkConfigurationDescription;
	private final List<LinkType> linkSenderTypes;
	private final List<LinkType> linkReceiverTypes;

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
		// Copying before wrapping detaches this list from the caller's list. A null list becomes
		// an empty one, so the three list getters never return null.
		return Collections.unmodifiableList(list == null ? new ArrayList<T>() : new ArrayList<T>(list));
	}

	public String getName() {
		return name;
	}

	public ChannelType getChannelType() {
		return channelType;
	}

	public List<StateParameter> getStateParameters() {
		return stateParameters;
	}

	/** the MASTER paramset, or null */
	public ConfigurationDescription getConfigurationDescription() {
		return configurationDescription;
	}

	/** the LINK paramset, or null */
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
		// Only the name and channel type are printed, not the parameters or paramsets.
		return "ChannelTypeDescription [name=" + name + ", channelType=" + channelType + "]";
	}
}
