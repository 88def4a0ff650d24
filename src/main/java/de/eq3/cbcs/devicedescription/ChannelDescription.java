/*
 * Pairs a channel's index with its channel type description. Both are fixed at construction, and
 * one type description can be shared by several channels.
 */
package de.eq3.cbcs.devicedescription;

/**
 * One channel of a device description. Channels of the same type share one ChannelTypeDescription.
 */
public class ChannelDescription implements IChannelDescription {

	private final int index;
	private final ChannelTypeDescription channelTypeDescription;

	public ChannelDescription(int index, ChannelTypeDescription channelTypeDescription) {
		this.index = index;
		this.channelTypeDescription = channelTypeDescription;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public ChannelTypeDescription getChannelTypeDescription() {
		return channelTypeDescription;
	}

	@Override
	public String toString() {
		// A null type prints as null instead of failing on getName.
		return "ChannelDescription [index=" + index + ", type="
				+ (channelTypeDescription == null ? null : channelTypeDescription.getName()) + "]";
	}
}
