package de.eq3.cbcs.devicedescription.devicespecification;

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
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * Reads the supported devices from <code>&lt;path&gt;/devices.json</code>, one HMIPDeviceDescription
 * per entry of <code>"devices"</code>. Channels are given by channel type name, in channel order, and
 * looked up in the ChannelTypeReader registry, so the channel types must be loaded first. SERVICE
 * parameters are named from the ChannelTypeReader catalogue like MASTER parameters. Bad data ends
 * the load with an IllegalStateException that names the file and the entry.
 */
public class DeviceDescriptionReader {

	public static final String FILE_NAME = "devices.json";

	private final String path;

	/**
	 * @param path the folder holding devices.json
	 */
	public DeviceDescriptionReader(String path) {
		this.path = path;
	}

	/**
	 * @return one description per device entry, in file order
	 * @throws IllegalStateException if the file cannot be read or holds bad data
	 */
	public List<IDeviceDescription> loadChannelTypeDefinitions() {
		final File file = new File(String.valueOf(path), FILE_NAME);
		final String fileName = file.getPath();
		final JsonObject root;
		try {
			root = new JsonObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("Cannot read " + fileName + ": " + e.getMessage(), e);
		}

		final List<IDeviceDescription> descriptions = new ArrayList<IDeviceDescription>();
		final Set<String> types = new HashSet<String>();
		for (Object entry : array(root, "devices")) {
			String type = null;
			try {
				if (!(entry instanceof JsonObject)) {
					throw new IllegalArgumentException("entry is not an object: " + entry);
				}
				final JsonObject device = (JsonObject) entry;
				type = required(device, "type");
				if (!types.add(type)) {
					throw new IllegalArgumentException("device type is defined twice");
				}
				descriptions.add(parseDevice(type, device));
			} catch (RuntimeException e) {
				throw new IllegalStateException(fileName + ": bad device " + type + ": " + e.getMessage(), e);
			}
		}
		return descriptions;
	}

	private static HMIPDeviceDescription parseDevice(String type, JsonObject device) {
		final List<ChannelDescription> channels = new ArrayList<ChannelDescription>();
		final JsonArray channelTypes = array(device, "channels");
		for (int index = 0; index < channelTypes.size(); index++) {
			final Object name = channelTypes.get(index);
			final ChannelTypeDescription channelType = ChannelTypeReader.getChannelTypeDescription(
					name instanceof String ? (String) name : null);
			if (channelType == null) {
				throw new IllegalArgumentException("channel " + index + ": unknown channel type " + name);
			}
			channels.add(new ChannelDescription(index, channelType));
		}
		if (channels.isEmpty()) {
			throw new IllegalArgumentException("no channels");
		}

		final List<DeviceType> deviceTypes = new ArrayList<DeviceType>();
		for (Object entry : array(device, "deviceTypes")) {
			if (!(entry instanceof JsonObject)) {
				throw new IllegalArgumentException("device type entry is not an object: " + entry);
			}
			final JsonObject deviceType = (JsonObject) entry;
			deviceTypes.add(new DeviceType(deviceType.getString("label", type), intValue(deviceType, "id", null),
					intValue(deviceType, "manufacturer", null), deviceType.getBoolean("updatable", false),
					intValue(deviceType, "minVersion", 0), intValue(deviceType, "maxVersion", 0)));
		}
		if (deviceTypes.isEmpty()) {
			throw new IllegalArgumentException("no deviceTypes");
		}

		final List<ConfigurationParameter> service = new ArrayList<ConfigurationParameter>();
		final Set<String> serviceNames = new HashSet<String>();
		for (Object reference : array(device, "service")) {
			final ConfigurationParameter parameter = resolve(reference);
			if (!serviceNames.add(parameter.getName())) {
				throw new IllegalArgumentException("service parameter " + parameter.getName() + " is named twice");
			}
			service.add(parameter);
		}

		return new HMIPDeviceDescription(channels, deviceTypes, intValue(device, "version", 1), type,
				device.getString("description", ""), new LinkedList<InternalLinkDescription>(),
				new ConfigurationDescription(service));
	}

	private static ConfigurationParameter resolve(Object reference) {
		String name = null;
		String variant = null;
		if (reference instanceof String) {
			name = (String) reference;
		} else if (reference instanceof JsonObject) {
			name = ((JsonObject) reference).getString("name");
			variant = ((JsonObject) reference).getString("variant");
		}
		final ConfigurationParameter parameter = ChannelTypeReader.getConfigurationParameter(name, variant);
		if (parameter == null) {
			throw new IllegalArgumentException("unknown service parameter " + reference);
		}
		return parameter;
	}

	private static JsonArray array(JsonObject object, String key) {
		final Object value = object.getValue(key);
		if (value == null) {
			return new JsonArray();
		}
		if (!(value instanceof JsonArray)) {
			throw new IllegalArgumentException("\"" + key + "\" is not an array");
		}
		return (JsonArray) value;
	}

	private static String required(JsonObject object, String key) {
		final Object value = object.getValue(key);
		if (!(value instanceof String) || ((String) value).isEmpty()) {
			throw new IllegalArgumentException("\"" + key + "\" is required");
		}
		return (String) value;
	}

	/**
	 * An integer given as a number or as a string such as "0x0101"; the default is used when the
	 * key is absent, and a null default makes the key required.
	 */
	private static int intValue(JsonObject object, String key, Integer defaultValue) {
		final Object value = object.getValue(key);
		if (value == null) {
			if (defaultValue == null) {
				throw new IllegalArgumentException("\"" + key + "\" is required");
			}
			return defaultValue;
		}
		if (value instanceof Integer || value instanceof Long) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.decode((String) value);
			} catch (NumberFormatException e) {
				// reported below
			}
		}
		throw new IllegalArgumentException("\"" + key + "\" is not an integer: " + value);
	}
}
