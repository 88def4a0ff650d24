package de.eq3.cbcs.devicemanagement;

/**
 * The other end of a link: a device id and its channel. Two partners are equal when device and
 * channel are, whatever their state.
 */
public class LinkPartner {

	private final String deviceId;
	private final int channelIndex;
	private LinkState state;

	public LinkPartner(String deviceId, int channelIndex, LinkState state) {
		this.deviceId = deviceId;
		this.channelIndex = channelIndex;
		this.state = state;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	public LinkState getState() {
		return state;
	}

	public void setState(LinkState state) {
		this.state = state;
	}

	@Override
	public int hashCode() {
		return 31 * deviceId.hashCode() + channelIndex;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LinkPartner)) {
			return false;
		}
		LinkPartner other = (LinkPartner) obj;
		return deviceId.equals(other.deviceId) && channelIndex == other.channelIndex;
	}

	@Override
	public String toString() {
		return deviceId + ":" + channelIndex + " " + state;
	}
}
