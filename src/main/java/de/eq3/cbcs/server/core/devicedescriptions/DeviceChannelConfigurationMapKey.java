/*
 * Map key for one channel's configuration, equal when device id and channel index both match.
 */
package de.eq3.cbcs.server.core.devicedescriptions;

/**
 * Identifies the configuration of one channel of one device.
 */
public class DeviceChannelConfigurationMapKey {

	private final String deviceId;
	private final int channelIndex;

	public DeviceChannelConfigurationMapKey(String deviceId, int channelIndex) {
		this.deviceId = deviceId;
		this.channelIndex = channelIndex;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal keys hash alike. deviceId must not be null,
		// or hashCode and equals throw.
		return 31 * deviceId.hashCode() + channelIndex;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DeviceChannelConfigurationMapKey)) {
			return false;
		}
		DeviceChannelConfigurationMapKey other = (DeviceChannelConfigurationMapKey) obj;
		return deviceId.equals(other.deviceId) && channelIndex == other.channelIndex;
	}
}
