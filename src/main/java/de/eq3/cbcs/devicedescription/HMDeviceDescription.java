/*
 * A device description whose getters return their stored fields as they are. The internal link
 * list and the service description are not stored; each is made anew on every call.
 */
package de.eq3.cbcs.devicedescription;

import java.util.LinkedList;
import java.util.List;

public class HMDeviceDescription implements IDeviceDescription {

    private List<ChannelDescription> channelDescriptionList;
	private List<DeviceType> deviceTypeList;
	private int version;
	private String description;
	private String type;
	private boolean aesSupport;

	public List<ChannelDescription> getChannelDescriptionList() {
		return channelDescriptionList;
	}

	public List<DeviceType> getDeviceTypeList() {
		return deviceTypeList;
	}

	public int getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	/**
	 * Each call returns a new empty list, so anything a caller adds to it is lost.
	 */
	public List<InternalLinkDescription> getInternalLinkDescriptionList() {
		return new LinkedList<InternalLinkDescription>();
	}
	
	public boolean hasAESSupport(){
		return aesSupport;
	}

	@Override
	public ConfigurationDescription getServiceDescription() {
		return new ConfigurationDescription();
	}
	
	
}
