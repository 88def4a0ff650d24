package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Everything stored of one device: its record (see {@link DeviceRecordUtil}), the current and
 * pending configuration of its channels and the current and pending configuration of its links.
 */
public class PersistentDevice {

	private Map<String, Object> deviceRecord;
	private final PersistentDeviceConfiguration configuration;
	private PersistentDeviceConfiguration pendingConfiguration;
	private final List<PersistentDeviceLinkConfiguration> linkConfigurations;
	private final List<PersistentDeviceLinkConfiguration> pendingLinkConfigurations;

	/**
	 * @param pendingConfiguration
	 *            may be null
	 * @param linkConfigurations
	 *            kept as given, so it must be modifiable
	 * @param pendingLinkConfigurations
	 *            kept as given, so it must be modifiable
	 */
	public PersistentDevice(Map<String, Object> deviceRecord, PersistentDeviceConfiguration configuration,
			PersistentDeviceConfiguration pendingConfiguration, List<PersistentDeviceLinkConfiguration> linkConfigurations,
			List<PersistentDeviceLinkConfiguration> pendingLinkConfigurations) {
		this.deviceRecord = deviceRecord;
		this.configuration = configuration;
		this.pendingConfiguration = pendingConfiguration;
		this.linkConfigurations = linkConfigurations;
		this.pendingLinkConfigurations = pendingLinkConfigurations;
	}

	/**
	 * A newly stored device: its record, the default configuration of its channels, no links.
	 */
	public static PersistentDevice createNew(ShareableHMIPDevice device) {
		return new PersistentDevice(DeviceRecordUtil.createRecord(device), new PersistentDeviceConfiguration(device, true),
				null, new ArrayList<PersistentDeviceLinkConfiguration>(), new ArrayList<PersistentDeviceLinkConfiguration>());
	}

	public Map<String, Object> getDeviceRecord() {
		return deviceRecord;
	}

	public String getDeviceId() {
		return (String) deviceRecord.get(DeviceRecordUtil.DEVICE_ID);
	}

	/**
	 * The id of the access point the device belongs to, null if unknown.
	 */
	public String getAccessPointId() {
		return (String) deviceRecord.get(DeviceRecordUtil.ACCESS_POINT_ID);
	}

	/**
	 * Rebuilds the record from the device. A device not (yet) attached to an access point keeps
	 * the access point id stored before. The link configurations take over the device's own
	 * link partner instances, see {@link #attachLinkPartners(IDevice)}.
	 */
	public void setDevice(ShareableHMIPDevice device) {
		Map<String, Object> record = DeviceRecordUtil.createRecord(device);
		if (record.get(DeviceRecordUtil.ACCESS_POINT_ID) == null) {
			record.put(DeviceRecordUtil.ACCESS_POINT_ID, getAccessPointId());
		}
		deviceRecord = record;
		attachLinkPartners(device);
	}

	/**
	 * Lets every link configuration hold the equal partner from its channel's partner list, so the
	 * partner's state, as the device keeps it, is the one that gets stored.
	 */
	public void attachLinkPartners(IDevice device) {
		attachLinkPartners(device, linkConfigurations);
		attachLinkPartners(device, pendingLinkConfigurations);
	}

	private static void attachLinkPartners(IDevice device, List<PersistentDeviceLinkConfiguration> configurations) {
		for (PersistentDeviceLinkConfiguration linkConfiguration : configurations) {
			IChannel channel = device.getChannel(linkConfiguration.getChannelIndex());
			if (channel == null) {
				continue;
			}
			int index = channel.getLinkPartners().indexOf(linkConfiguration.getLinkPartner());
			if (index >= 0) {
				linkConfiguration.setLinkPartner(channel.getLinkPartners().get(index));
			}
		}
	}

	public PersistentDeviceConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * @return the pending configuration, null if none was queued yet
	 */
	public PersistentDeviceConfiguration getPendingConfiguration() {
		return pendingConfiguration;
	}

	public void setPendingConfiguration(PersistentDeviceConfiguration pendingConfiguration) {
		this.pendingConfiguration = pendingConfiguration;
	}

	/**
	 * The list itself, so adding and removing change this device.
	 */
	public List<PersistentDeviceLinkConfiguration> getLinkConfigurations() {
		return linkConfigurations;
	}

	/**
	 * The list itself, so adding and removing change this device.
	 */
	public List<PersistentDeviceLinkConfiguration> getPendingLinkConfigurations() {
		return pendingLinkConfigurations;
	}

	/**
	 * @return the configuration of the link of the channel with the partner, null if none
	 */
	public PersistentDeviceLinkConfiguration getLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		return find(linkConfigurations, channelIndex, linkPartner);
	}

	/**
	 * @return the pending configuration of the link of the channel with the partner, null if none
	 */
	public PersistentDeviceLinkConfiguration getPendingLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		return find(pendingLinkConfigurations, channelIndex, linkPartner);
	}

	private static PersistentDeviceLinkConfiguration find(List<PersistentDeviceLinkConfiguration> configurations,
			int channelIndex, LinkPartner linkPartner) {
		for (PersistentDeviceLinkConfiguration linkConfiguration : configurations) {
			if (linkConfiguration.getChannelIndex() == channelIndex && linkConfiguration.getLinkPartner().equals(linkPartner)) {
				return linkConfiguration;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "PersistentDevice [" + deviceRecord + ", " + configuration + ", pending " + pendingConfiguration
				+ ", links " + linkConfigurations + ", pending links " + pendingLinkConfigurations + "]";
	}
}
