/*
 * Holds the stored state of one device. setDevice replaces the record wholesale, while the
 * configuration lists are returned directly and changed in place by callers. Link configurations
 * are found by channel index and an equal partner. attachLinkPartners swaps each stored partner
 * for the channel's own equal instance, so the stored link and the live channel share one partner
 * object.
 */
package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Everything stored of one device: its record and current and pending channel and link configuration.
 */
public class PersistentDevice {

	private Map<String, Object> deviceRecord;
	private final PersistentDeviceConfiguration configuration;
	private PersistentDeviceConfiguration pendingConfiguration;
	private final List<PersistentDeviceLinkConfiguration> linkConfigurations;
	private final List<PersistentDeviceLinkConfiguration> pendingLinkConfigurations;

	/** The lists are kept as given. */
	public PersistentDevice(Map<String, Object> deviceRecord, PersistentDeviceConfiguration configuration,
			PersistentDeviceConfiguration pendingConfiguration, List<PersistentDeviceLinkConfiguration> linkConfigurations,
			List<PersistentDeviceLinkConfiguration> pendingLinkConfigurations) {
		this.deviceRecord = deviceRecord;
		this.configuration = configuration;
		this.pendingConfiguration = pendingConfiguration;
		this.linkConfigurations = linkConfigurations;
		this.pendingLinkConfigurations = pendingLinkConfigurations;
	}

	/** a new device: its record and default configuration, no links */
	public static PersistentDevice createNew(ShareableHMIPDevice device) {
		// A new device has no pending configuration (null) and empty, mutable link lists.
		return new PersistentDevice(DeviceRecordUtil.createRecord(device), new PersistentDeviceConfiguration(device, true),
				null, new ArrayList<PersistentDeviceLinkConfiguration>(), new ArrayList<PersistentDeviceLinkConfiguration>());
	}

	public Map<String, Object> getDeviceRecord() {
		return deviceRecord;
	}

	public String getDeviceId() {
		return (String) deviceRecord.get(DeviceRecordUtil.DEVICE_ID);
	}

	private String getAccessPointId() {
		return (String) deviceRecord.get(DeviceRecordUtil.ACCESS_POINT_ID);
	}

	/** rebuilds the record (keeping a stored access point id) and attaches the link partners */
	public void setDevice(ShareableHMIPDevice device) {
		Map<String, Object> record = DeviceRecordUtil.createRecord(device);
		// createRecord may not produce an access point id; the one from the previous record is
		// then carried over, even when it is null.
		if (record.get(DeviceRecordUtil.ACCESS_POINT_ID) == null) {
			record.put(DeviceRecordUtil.ACCESS_POINT_ID, getAccessPointId());
		}
		deviceRecord = record;
		// Runs after the record is replaced, on both the current and the pending link lists.
		attachLinkPartners(device);
	}

	/** lets every link configuration hold the device's own partner instance, with its state */
	public void attachLinkPartners(IDevice device) {
		for (List<PersistentDeviceLinkConfiguration> list : Arrays.asList(linkConfigurations, pendingLinkConfigurations)) {
			for (PersistentDeviceLinkConfiguration link : list) {
				link.setLinkPartner(channelPartner(device, link.getChannelIndex(), link.getLinkPartner()));
			}
		}
	}

	/** the channel's own partner instance equal to the given one, else the given one */
	public static LinkPartner channelPartner(IDevice device, int channelIndex, LinkPartner partner) {
		// A negative index means no channel, and the given partner is returned. If channel 1 lists
		// [p1, p2] and the stored partner equals p2, the channel's p2 instance is returned.
		IChannel channel = channelIndex < 0 ? null : device.getChannel(channelIndex);
		int index = channel == null ? -1 : channel.getLinkPartners().indexOf(partner);
		return index < 0 ? partner : channel.getLinkPartners().get(index);
	}

	public PersistentDeviceConfiguration getConfiguration() {
		return configuration;
	}

	/** null if none was queued yet */
	public PersistentDeviceConfiguration getPendingConfiguration() {
		return pendingConfiguration;
	}

	public void setPendingConfiguration(PersistentDeviceConfiguration pendingConfiguration) {
		this.pendingConfiguration = pendingConfiguration;
	}

	public List<PersistentDeviceLinkConfiguration> getLinkConfigurations() {
		return linkConfigurations;
	}

	public List<PersistentDeviceLinkConfiguration> getPendingLinkConfigurations() {
		return pendingLinkConfigurations;
	}

	/** the configuration of the channel's link with the partner, null if none */
	public PersistentDeviceLinkConfiguration getLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		return find(linkConfigurations, channelIndex, linkPartner);
	}

	public PersistentDeviceLinkConfiguration getPendingLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		return find(pendingLinkConfigurations, channelIndex, linkPartner);
	}

	private static PersistentDeviceLinkConfiguration find(List<PersistentDeviceLinkConfiguration> configurations,
			int channelIndex, LinkPartner linkPartner) {
		for (PersistentDeviceLinkConfiguration linkConfiguration : configurations) {
			// This is a linear scan that returns the first entry with the same channel and an
			// equal partner.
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
