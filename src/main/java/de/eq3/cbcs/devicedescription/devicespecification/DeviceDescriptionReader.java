/*
 * Builds one device description per entry of the "devices" array in devices.json, and stops at the
 * first bad entry. Each entry's channel names and service parameters are resolved through the
 * static lookups of ChannelTypeReader. Any RuntimeException raised while parsing an entry becomes
 * an IllegalStateException that names the file and the device type. A device type may appear only
 * once in the file.
 */
package de.eq3.cbcs.devicedescription.devicespecification;

import static de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader.array;
import static de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader.check;
import static de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader.intValue;
import static de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader.required;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicedescription.InternalLinkDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * Reads the supported devices from &lt;path&gt;/devices.json, using the channel types and
 * parameters that ChannelTypeReader must have loaded before.
 */
public class DeviceDescriptionReader {

	public static final String FILE_NAME = "devices.json";

	private final String path;

	public DeviceDescriptionReader(String path) {
		this.path = path;
	}

	/** one description per device entry, in file order */
	public List<IDeviceDescription> loadChannelTypeDefinitions() {
		// String.valueOf turns a null path into the directory name "null" instead of throwing
		// here.
		final File file = new File(String.valueOf(path), FILE_NAME);
		final List<IDeviceDescription> descriptions = new ArrayList<IDeviceDescription>();
		// Collects the types seen so far across all entries, so a repeated type fails on its
		// second occurrence.
		final Set<String> types = new HashSet<String>();
		for (Object entry : array(ChannelTypeReader.readJson(file), "devices")) {
			// Declared outside the try so the error message can name the type; it stays null when
			// the entry is not an object or has no "type".
			String type = null;
			try {
				// An entry that is not an object throws ClassCastException, which the catch below
				// wraps like any other parse error.
				final JsonObject device = (JsonObject) entry;
				type = required(device, "type");
				check(types.add(type), "device type is defined twice");
				descriptions.add(parseDevice(type, device));
			} catch (RuntimeException e) {
				// Example message: "<path>/devices.json: bad device null: ...". The original
				// exception is kept as the cause.
				throw new IllegalStateException(file.getPath() + ": bad device " + type + ": " + e.getMessage(), e);
			}
		}
		return descriptions;
	}

	private static HMIPDeviceDescription parseDevice(String type, JsonObject device) {
		final List<ChannelDescription> channels = new ArrayList<ChannelDescription>();
		final JsonArray channelTypes = array(device, "channels");
		// A channel's index is its position in the "channels" array, starting at 0.
		for (int index = 0; index < channelTypes.size(); index++) {
			final Object name = channelTypes.get(index);
			final ChannelTypeDescription channelType = ChannelTypeReader.getChannelTypeDescription(
					name instanceof String ? (String) name : null);
			check(channelType != null, "channel " + index + ": unknown channel type " + name);
			channels.add(new ChannelDescription(index, channelType));
		}
		check(!channels.isEmpty(), "no channels");

		final List<DeviceType> deviceTypes = new ArrayList<DeviceType>();
		for (Object entry : array(device, "deviceTypes")) {
			final JsonObject deviceType = (JsonObject) entry;
			// The label defaults to the device type, id and manufacturer to null, updatable to
			// false, and both versions to 0.
			deviceTypes.add(new DeviceType(deviceType.getString("label", type), intValue(deviceType, "id", null),
					intValue(deviceType, "manufacturer", null), deviceType.getBoolean("updatable", false),
					intValue(deviceType, "minVersion", 0), intValue(deviceType, "maxVersion", 0)));
		}
		check(!deviceTypes.isEmpty(), "no deviceTypes");

		final List<ConfigurationParameter> service = new ArrayList<ConfigurationParameter>();
		final Set<String> serviceNames = new HashSet<String>();
		// A reference is either a plain parameter name or an object with "name" and an optional
		// "variant".
		for (Object reference : array(device, "service")) {
			final ConfigurationParameter parameter = reference instanceof JsonObject
					? ChannelTypeReader.getConfigurationParameter(((JsonObject) reference).getString("name"), ((JsonObject) reference).getString("variant"))
					: ChannelTypeReader.getConfigurationParameter(reference instanceof String ? (String) reference : null, null);
			check(parameter != null, "unknown service parameter " + reference);
			// Duplicates are detected by parameter name, so two variants of the same name are
			// rejected.
			check(serviceNames.add(parameter.getName()), "service parameter " + parameter.getName() + " is named twice");
			service.add(parameter);
		}

		// The version defaults to 1 and the description to an empty string. Internal links always
		// start as an empty list.
		return new HMIPDeviceDescription(channels, deviceTypes, intValue(device, "version", 1), type,
				device.getString("description", ""), new LinkedList<InternalLinkDescription>(),
				new ConfigurationDescription(service));
	}
}
