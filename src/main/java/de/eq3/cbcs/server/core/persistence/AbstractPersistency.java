/*
 * Keeps the stored current and pending configuration of a device and of its channel links in step.
 * Every save method takes a PersistentDevice, either loaded by loadSpecificDevice or passed in by
 * the caller. It merges the new values into the current or the pending configuration, then drops
 * pending values that now match current ones. From what is still pending it updates the device's
 * pending flags and the link state, and it writes the record back with saveDevice. The read
 * methods return the current values with the pending values laid over them.
 */
package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.Map;

import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

public abstract class AbstractPersistency extends Verticle implements IPersistenceOperations {
    /**
     * Static, so every subclass and instance shares one logger.
     */
    protected static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AbstractPersistency.class);

    @Override
    public void saveDeviceConfiguration(ShareableHMIPDevice device, int channelIndex, Map<String, Object> parameters) {
        // The loaded record is used without a null check, so the device must already be persisted.
        PersistentDevice deviceConfiguration = loadSpecificDevice(device);
        PersistentDeviceConfiguration currentConfiguration = deviceConfiguration.getConfiguration();
        // Merges by key into the channel's map, so parameters not named in the map keep their
        // stored values.
        currentConfiguration.setConfigurationValues(channelIndex, parameters);
        PersistentDeviceConfiguration pendingConfiguration = deviceConfiguration.getPendingConfiguration();
        boolean configPending = false;
        if (pendingConfiguration != null) {
        	// The device flag stays false when no pending configuration exists; otherwise it is
        	// true only while some pending value still differs from the now-applied one.
        	configPending = cleanupPendingDeviceConfiguration(currentConfiguration,
					pendingConfiguration, device.getChannelList().size());
        }
		device.setDeviceConfigPending(configPending);
        // Runs after the flag update so the saved record carries the new pending state.
        deviceConfiguration.setDevice(device);
        saveDevice(deviceConfiguration);
    }

    /**
     * Handling of command for link configuration persistency.
     * <p>
     * Stores the provided link configuration values, removes pending values
     * that are now applied, and stores the device to persistency.
     * 
     * @param device
     *            the device owning the link.
     * @param channelIndex
     *            index of the channel owning the link.
     * @param deviceConfiguration
     *            persistent configuration of the device.
     * @param linkPartner
     *            the partner of the link.
     * @param configParameters
     *            configuration values of the link.
     */
    @Override
    public void handleSaveDeviceLinkConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
			PersistentDevice deviceConfiguration, LinkPartner linkPartner,
			Map<String, Object> configParameters) {
		PersistentDeviceLinkConfiguration oldLinkConfiguration = deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner);
		if (oldLinkConfiguration == null) {
			logger.trace("SYSTEM: link configuration doesn't exist in persistence before, created it");
			// The trailing true matches the one handleAddDeviceLinkCommand uses for current link
			// configurations, while pending link configurations are built with false.
			oldLinkConfiguration = new PersistentDeviceLinkConfiguration(device.getChannel(channelIndex), channelIndex, linkPartner, true);
			deviceConfiguration.getLinkConfigurations().add(oldLinkConfiguration);
		}
		oldLinkConfiguration.setConfigurationValues(configParameters);
		PersistentDeviceLinkConfiguration pendingConfiguration = deviceConfiguration.getPendingLinkConfiguration(channelIndex, linkPartner);
        // oldLinkConfiguration is never null here, so the result is true only if a pending value
        // still differs; with no pending configuration it is false.
        boolean configPending = cleanupPendingLinkConfiguration(oldLinkConfiguration, pendingConfiguration);
        if (!configPending) {
	        IChannel channel = device.getChannel(channelIndex);
	        // The partner must be in the channel's list by equals, otherwise indexOf gives -1 and
	        // get throws.
	        int index = channel.getLinkPartners().indexOf(linkPartner);
			// Swaps the caller's partner for the channel's own instance so the state change lands
			// on the object the device holds.
			linkPartner = channel.getLinkPartners().get(index);
			if (linkPartner.getState() == LinkState.TO_BE_CONFIGURED
					|| linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
				// For example, a partner in TO_BE_CONFIGURED becomes ESTABLISHED once nothing is
				// pending; partners in other states keep their state.
				linkPartner.setState(LinkState.ESTABLISHED);
				channel.getLinkPartners().set(index, linkPartner);
			}
	        // Recomputes the device's link pending flag after the state change, before the device
	        // is copied into the record.
	        device.updateLinkConfigPending();
	        deviceConfiguration.setDevice(device);
        }
        // Saved even when values remain pending, so the stored current values are never lost.
        saveDevice(deviceConfiguration);
	}

	@Override
	public void savePendingDeviceConfiguration(ShareableHMIPDevice device, int channelIndex, Map<String, Object> parameters, boolean optimize) {
        PersistentDevice deviceConfiguration = loadSpecificDevice(device);
        PersistentDeviceConfiguration currentConfiguration = deviceConfiguration.getConfiguration();
        PersistentDeviceConfiguration pendingConfiguration = deviceConfiguration.getPendingConfiguration();
        if (pendingConfiguration == null) {
        	// Built with false, so every channel starts with an empty map instead of default
        	// values.
        	pendingConfiguration = new PersistentDeviceConfiguration(device, false);
        	deviceConfiguration.setPendingConfiguration(pendingConfiguration);
        }
        pendingConfiguration.setConfigurationValues(channelIndex, parameters);
        // Without optimize the values stay pending even if they equal current ones, and the device
        // flag is left as it was.
        if (optimize) {
        	boolean configPending = false;
        	configPending = cleanupPendingDeviceConfiguration(currentConfiguration,
                pendingConfiguration, device.getChannelList().size());
		    device.setDeviceConfigPending(configPending);
        }
        deviceConfiguration.setDevice(device);
        saveDevice(deviceConfiguration);
	}
	
	@Override
	public JsonObject handleGetDeviceConfigurationCommand(ShareableHMIPDevice device, int channelIndex) {
	    PersistentDevice deviceConfiguration = loadSpecificDevice(device);
	    JsonObject outputParameters = new JsonObject();
	    // The channel's current values go in first so that the pending values below overwrite
	    // them; with current {A:1,B:2} and pending {B:3} the result is {A:1,B:3}.
	    JsonObject parameters = deviceConfiguration.getConfiguration().getConfigurationValues(channelIndex);
	    for (String name : parameters.getFieldNames()) {
	        outputParameters.putValue(name, parameters.getField(name));
	    }
	    PersistentDeviceConfiguration pendingConfiguration = deviceConfiguration.getPendingConfiguration();
	    if (pendingConfiguration != null) {
	    	JsonObject pendingParameters = pendingConfiguration.getConfigurationValues(channelIndex);
		    if (pendingParameters != null) {
		        for (String name : pendingParameters.getFieldNames()) {
		            outputParameters.putValue(name, pendingParameters.getField(name));
		        }
		    }
	    }
	    return outputParameters;
	}

	@Override
	public JsonObject handleGetDeviceLinkConfigurationCommand(int channelIndex, 
			PersistentDevice deviceConfiguration,
			LinkPartner linkPartner) {
		PersistentDeviceLinkConfiguration oldLinkConfiguration = deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner);
        JsonObject outputParameters = new JsonObject();
		// With no current link configuration the result is empty, even if pending values exist.
		if (oldLinkConfiguration != null) {
			Map<String, Object> parameters = oldLinkConfiguration.getConfigurationValues();
			for(String name: parameters.keySet()) {
				outputParameters.putValue(name, parameters.get(name));
			}
			PersistentDeviceLinkConfiguration pendingLinkConfiguration = deviceConfiguration
					.getPendingLinkConfiguration(channelIndex, linkPartner);
			if (pendingLinkConfiguration != null) {
				Map<String, Object> pendingConfig = pendingLinkConfiguration.getConfigurationValues();
				for (String name : pendingConfig.keySet()) {
		            outputParameters.putValue(name, pendingConfig.get(name));
		        }
			}
		}
		return outputParameters;
	}

    @Override
    public JsonObject handleGetDevicePendingConfigurationCommand(ShareableHMIPDevice device, int channelIndex) {
        PersistentDevice deviceConfiguration = loadSpecificDevice(device);
        PersistentDeviceConfiguration pendingConfiguration = deviceConfiguration.getPendingConfiguration();
        if (pendingConfiguration == null) {
        	// The new empty pending configuration is only attached in memory; this method does not
        	// save it.
        	pendingConfiguration = new PersistentDeviceConfiguration(device, false);
        	deviceConfiguration.setPendingConfiguration(pendingConfiguration);
        }
        JsonObject parameters = pendingConfiguration.getConfigurationValues(channelIndex);
        if (logger.isTraceEnabled()) {
	        logger.trace("SYSTEM: read persistent pending device configuration " + device.getID() + ":" + channelIndex + " " + parameters);
        }
        // Only pending values are returned, without the current ones.
        return parameters;
    }


	@Override
	public void handleSaveDeviceLinkPendingConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
			PersistentDevice deviceConfiguration, LinkPartner linkPartner,
			Map<String, Object> configParameters, boolean optimize) {
		PersistentDeviceLinkConfiguration pendingLinkConfiguration = deviceConfiguration.getPendingLinkConfiguration(channelIndex, linkPartner);
		if (pendingLinkConfiguration == null) {
			pendingLinkConfiguration = new PersistentDeviceLinkConfiguration(device.getChannel(channelIndex), channelIndex, linkPartner, false);
			deviceConfiguration.getPendingLinkConfigurations().add(pendingLinkConfiguration);
		}
		pendingLinkConfiguration.setConfigurationValues(configParameters);
		if (optimize) {
			PersistentDeviceLinkConfiguration oldLinkConfiguration = deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner);
			// When no current link configuration exists, cleanup returns true, so the partner
			// state and device flags are left unchanged.
			boolean configPending = cleanupPendingLinkConfiguration(oldLinkConfiguration, pendingLinkConfiguration);
			if (!configPending) {
				IChannel channel = device.getChannel(channelIndex);
				int index = channel.getLinkPartners().indexOf(linkPartner);
				linkPartner = channel.getLinkPartners().get(index);
				if (linkPartner.getState() == LinkState.TO_BE_CONFIGURED
						|| linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
					linkPartner.setState(LinkState.ESTABLISHED);
					channel.getLinkPartners().set(index, linkPartner);
				}
		        device.updateLinkConfigPending();
		        deviceConfiguration.setDevice(device);
			}
		}
	    // Saved whether or not optimize ran.
	    saveDevice(deviceConfiguration);
	}

	@Override
	public void handleAddDeviceLinkCommand(ShareableHMIPDevice device, int channelIndex,
			PersistentDevice deviceConfiguration, LinkPartner linkPartner) {
		IChannel channel = device.getChannel(channelIndex);
		PersistentDeviceLinkConfiguration newLinkConfiguration = new PersistentDeviceLinkConfiguration(channel, channelIndex, linkPartner, true);
		// indexOf relies on the equals of PersistentDeviceLinkConfiguration, so an entry for the
		// same link is replaced by the freshly built one instead of being kept.
		int index = deviceConfiguration.getLinkConfigurations().indexOf(newLinkConfiguration);
		if (index >= 0) {
			deviceConfiguration.getLinkConfigurations().set(index, newLinkConfiguration);
		} else {
			deviceConfiguration.getLinkConfigurations().add(newLinkConfiguration);
		}
        saveDevice(deviceConfiguration);
	}

	@Override
	public void handleRemoveDeviceLinkCommand(int channelIndex, PersistentDevice deviceConfiguration,
			LinkPartner linkPartner) {
		// When no link matches, nothing useful is removed, but the record is still saved.
		PersistentDeviceLinkConfiguration removeLinkConfiguration = deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner);
		deviceConfiguration.getLinkConfigurations().remove(removeLinkConfiguration);
        saveDevice(deviceConfiguration);
	}

	/**
	 * Removes pending device values that equal the current ones and reports whether any pending
	 * value still differs. Only channels 0 to numberOfChannels-1 are checked, and the indices must
	 * exist in both configurations.
	 */
	private boolean cleanupPendingDeviceConfiguration(PersistentDeviceConfiguration currentConfiguration,
			PersistentDeviceConfiguration pendingConfiguration, int numberOfChannels) {
		boolean configPending = false;
		for (int i = 0; i < numberOfChannels; i++) {
			JsonObject currentConfig = currentConfiguration.getConfigurationValues(i);
			JsonObject pendingConfig = pendingConfiguration.getConfigurationValues(i);
			// Channels without pending values cannot leave anything pending and are skipped.
			if (pendingConfig == null || pendingConfig.size() == 0) {
				continue;
			}
			// Only keys present in the current map are compared; a pending key with no current
			// counterpart stays pending but does not set the flag.
			for (String name : currentConfig.getFieldNames()) {
				Object currentValue = currentConfig.getField(name);
				Object pendingValue = pendingConfig.getField(name);
				if (pendingValue == null) {
					continue;
				}
				if (currentValue.equals(pendingValue)) {
					pendingConfiguration.removeConfigurationValue(i, name);
				} else if (currentValue instanceof Number && pendingValue instanceof Number) {
					// Compares numbers of different boxed types by value, so current Integer 5 and
					// pending Double 5.0 count as equal and the pending entry is removed.
					if (((Number) currentValue).doubleValue() == ((Number) pendingValue).doubleValue()) {
						pendingConfiguration.removeConfigurationValue(i, name);
					} else {
						configPending = true;
					}
				} else {
					configPending = true;
				}
			}
		}
		return configPending;
	}
	
    /**
     * Link counterpart of the device cleanup, but it uses equals alone, so Integer 1 and Double
     * 1.0 stay pending. A missing current configuration counts as pending, and a missing pending
     * one as not pending.
     */
    private boolean cleanupPendingLinkConfiguration(PersistentDeviceLinkConfiguration currentLinkConfiguration,
            PersistentDeviceLinkConfiguration pendingConfiguration) {
        if ( currentLinkConfiguration == null ) { 
            return true;
        }
        Map<String, Object> currentConfig = currentLinkConfiguration.getConfigurationValues();
		boolean configPending = false;
        if (pendingConfiguration !=null ) {
            Map<String, Object> pendingConfig = pendingConfiguration.getConfigurationValues();
            for (String name : currentConfig.keySet()) {
                Object currentValue = currentConfig.get(name);
                Object pendingValue = pendingConfig.get(name);
                if (pendingValue != null) {
                    if (currentValue.equals(pendingValue)) {
                        pendingConfiguration.removeConfigurationValue(name);
                    } else {
                    	configPending = true;
                    }
                }
            }
        }
        return configPending;
    }
}
