package de.eq3.cbcs.devicedescription;

/**
 * A channel of a device type: its index in the device and the description of its channel type.
 */
public interface IChannelDescription {

	int getIndex();

	ChannelTypeDescription getChannelTypeDescription();

}
