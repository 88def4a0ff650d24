/*
 * Holds a device description. The constructor stores the given lists by reference and points each
 * given DeviceType back at this description, so code holding only a DeviceType can reach its
 * owning description. The short constructor fills type and description with empty strings and
 * supplies an empty internal link list and a new ConfigurationDescription.
 */
package de.eq3.cbcs.devicedescription;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HMIPDeviceDescription implements IDeviceDescription {

    private final List<ChannelDescription> channelDescriptionList;
    private final List<DeviceType> deviceTypeList;
    private final int version;
    private final List<InternalLinkDescription> internalLinkDescription;
	private final ConfigurationDescription serviceDescription;
    private String type;
    private String description;

	public HMIPDeviceDescription(List<ChannelDescription> channelDescriptions, List<DeviceType> deviceTypes, int version) {
		// Delegating keeps the back-reference loop in the full constructor only.
		this(channelDescriptions, deviceTypes, version, "", "", new LinkedList<InternalLinkDescription>(), new ConfigurationDescription());
	}
	
    public HMIPDeviceDescription(List<ChannelDescription> channelDescriptions,
            List<DeviceType> deviceTypes, int version, String type, String description, List<InternalLinkDescription> internalLinkDescription, ConfigurationDescription serviceDescription) {
        channelDescriptionList = channelDescriptions;
        deviceTypeList = deviceTypes;
        this.version = version;
        this.description = description;
        this.type = type;
        // A null type list is stored and skipped here. Each type's earlier description is
        // overwritten, so a DeviceType shared by two descriptions points at the one built last.
        if (deviceTypes != null) {
			for (Iterator<DeviceType> iterator = deviceTypes.iterator(); iterator
					.hasNext();) {
				DeviceType devType = iterator.next();
				devType.setDeviceDescription(this);
			}
		}
		this.internalLinkDescription = internalLinkDescription;
		this.serviceDescription = serviceDescription;
    }

    @Override
    public List<ChannelDescription> getChannelDescriptionList() {
        return channelDescriptionList;
    }

    @Override
    public List<DeviceType> getDeviceTypeList() {
        return deviceTypeList;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public List<InternalLinkDescription> getInternalLinkDescriptionList() {
        return internalLinkDescription;
    }

    /**
     * Shows only the channel list, the type list and the version. Type, description, links and the
     * service description are left out.
     */
    @Override
    public String toString() {
        return "DeviceDescription [channelDescriptionList="
                + channelDescriptionList + ", deviceTypeList=" + deviceTypeList
                + ", version=" + version + "]";
    }

	@Override
	public ConfigurationDescription getServiceDescription() {
		return serviceDescription;
	}

}
