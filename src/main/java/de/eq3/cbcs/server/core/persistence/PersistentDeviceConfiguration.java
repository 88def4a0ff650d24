package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.vertx.java.core.json.JsonObject;

/**
 * A class that contains the configuration of a single device. 
 * <p>
 * The class manages the values for the configuration parameters of every channel
 * 
 */
public class PersistentDeviceConfiguration {
	/**
	 * A list for all channels containing maps of configuration parameters
	 */
   	private final List<HashMap<String, Object>> configuration;

   	/**
   	 * Starts with no channel maps; the device constructor appends them.
   	 */
   	private PersistentDeviceConfiguration() {
        this.configuration = new ArrayList<HashMap<String, Object>>(); 
    }
     
    /**
     * Creates a configuration container for a device's channels, including default values of the configuration.
     * 
     * @param device
     *            the device whose description should be used
     * @param setDefault
     *            <code>true</code> if default values should be set
     */
    public PersistentDeviceConfiguration(ShareableHMIPDevice device, boolean setDefault) {
    	this();
		// get the configuration description from the channel type
		List<IChannel> channels = device.getChannelList();
		// Maps are appended in channel order, so list index i always holds channel i.
		for( int i=0; i< channels.size(); i++ ) {
			ConfigurationDescription configurationDescription = channels.get(i).getChannelDescription().getChannelTypeDescription().getConfigurationDescription();
			HashMap<String, Object> channelDefaultConfiguration = new HashMap<String, Object>(); 
			configuration.add(channelDefaultConfiguration);
			// A channel without a configuration description still gets an empty map, which keeps
			// the indices aligned.
			if ( configurationDescription != null && setDefault ) {
				// fill the channel's map with default values, using the parameter names as keys
				for (ConfigurationParameter parameter : configurationDescription.getParameters()) {
					channelDefaultConfiguration.put( parameter.getName(), parameter.getDefaultValue() );
				}
			}
		}
	}
		
	/**
	 * Creates a configuration container based on the given per-channel parameter maps.
	 * 
	 * @param deviceConfiguration
	 *            list of configuration parameter maps, one per channel
	 */
	public PersistentDeviceConfiguration(List<HashMap<String, Object>> deviceConfiguration) {
		// The given list is stored as is, not copied, so later changes are shared with the caller.
		this.configuration = deviceConfiguration;
	}
	
	/**
	 * The per-channel maps themselves, e.g. for storing them.
	 */
	public List<HashMap<String, Object>> getConfiguration() {
		return configuration;
	}

	/**
     * Sets the given configuration values for a channel of this configuration.
     * 
     * @param channelIndex
     *         index of the channel whose configuration values should be set
     * @param map
     *            map containing the parameter values for the channel
     */
	public void setConfigurationValues(int channelIndex, Map<String,Object> map) {
		// The channel index must be below the number of maps or List.get throws. Existing names
		// are overwritten, and names not in the map are kept.
		HashMap<String, Object> channelConfiguration = configuration.get(channelIndex);
		for (String parameterName : map.keySet()) {
			channelConfiguration.put(parameterName, map.get(parameterName));
		}
	}

	/**
	 * Removing a name that is not present changes nothing.
	 */
	public void removeConfigurationValue(int channelIndex, String parameterName) {
		HashMap<String, Object> channelConfiguration = configuration.get(channelIndex);
		channelConfiguration.remove(parameterName);
	}
	
	/**
     * Returns the configuration values for a given channel of this configuration.
     * 
     * @param channelIndex
     *         index of the channel whose configuration values should be returned
     */
	public JsonObject getConfigurationValues(int channelIndex) {
		// A new JsonObject is built on each call, so the result is never null for a valid index.
		return new JsonObject(configuration.get(channelIndex));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PersistentDeviceConfiguration [");
		// Example output for two channels: "PersistentDeviceConfiguration [ 0 : {...}  1 : {...}
		// ]".
		for (int i = 0; i < configuration.size(); i++) {
			sb.append(" ");
			sb.append(i);
			sb.append(" : ");
			sb.append(getConfigurationValues(i));
			sb.append(" ");
		}
		sb.append("]");
		return sb.toString();
	}
}
