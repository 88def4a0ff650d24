/*
 * A read-only contract for a device description. It gives channel, device type and internal link
 * lists, a version, type and description strings, and a service configuration.
 */
package de.eq3.cbcs.devicedescription;

import java.util.List;

public interface IDeviceDescription {

    public abstract List<ChannelDescription> getChannelDescriptionList();

    public abstract List<DeviceType> getDeviceTypeList();

    public abstract int getVersion();

    public abstract String getDescription();

    public abstract String getType();

    public abstract List<InternalLinkDescription> getInternalLinkDescriptionList();
    
    public abstract ConfigurationDescription getServiceDescription();

}
