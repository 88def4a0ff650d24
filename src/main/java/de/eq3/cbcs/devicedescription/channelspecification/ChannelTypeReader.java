package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.GeneralConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.LinkConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToSigned7bitInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * Reads the channel types from <code>&lt;path&gt;/channeltypes.json</code> into a static registry.
 * <p>
 * The parameter catalogue is built from GeneralConfigurationParameterFactory,
 * LinkConfigurationParameterFactory and the file's own <code>"parameters"</code>. Each entry of
 * <code>"channelTypes"</code> defines its state parameters inline (<code>"values"</code>) and names
 * its MASTER (<code>"master"</code>) and LINK (<code>"link"</code>, list 3 only) parameters from the
 * catalogue, either as <code>"NAME"</code> or as <code>{"name": …, "variant": …}</code> (variant
 * "default" if left out). Bad data ends the load with an IllegalStateException that names the file
 * and the entry; the registry is only replaced after a complete load.
 */
public class ChannelTypeReader {

	public static final String FILE_NAME = "channeltypes.json";

	private static final Map<String, ChannelTypeDescription> CHANNEL_TYPES = new ConcurrentHashMap<String, ChannelTypeDescription>();
	private static final Map<ParameterMapKey, ConfigurationParameter> CATALOGUE = new ConcurrentHashMap<ParameterMapKey, ConfigurationParameter>();

	private static final int LINK_LIST_NUMBER = 3;

	private final String path;

	/**
	 * @param path the folder holding channeltypes.json
	 */
	public ChannelTypeReader(String path) {
		this.path = path;
	}

	/**
	 * @return the channel type loaded under that name, or null
	 */
	public static ChannelTypeDescription getChannelTypeDescription(String name) {
		return name == null ? null : CHANNEL_TYPES.get(name);
	}

	/**
	 * @return the catalogue parameter with that name and variant (null = "default") from the last
	 *         load, or null
	 */
	public static ConfigurationParameter getConfigurationParameter(String name, String variant) {
		return name == null ? null : CATALOGUE.get(new ParameterMapKey(name, variant));
	}

	/**
	 * Loads the catalogue and the channel types and replaces the registry with them.
	 *
	 * @throws IllegalStateException if the file cannot be read or holds bad data
	 */
	public void loadChannelTypeDefinitions() {
		final File file = new File(String.valueOf(path), FILE_NAME);
		final JsonObject root = readJsonFile(file);
		final String fileName = file.getPath();

		final HashMap<ParameterMapKey, ConfigurationParameter> catalogue = new HashMap<ParameterMapKey, ConfigurationParameter>();
		try {
			GeneralConfigurationParameterFactory.fillParameterList(catalogue);
			LinkConfigurationParameterFactory.fillParameterList(catalogue);
		} catch (NoSuchTypeConverterException | RuntimeException e) {
			throw new IllegalStateException("Parameter factories failed while loading " + fileName + ": " + e.getMessage(), e);
		}

		for (Object entry : array(root, "parameters")) {
			final JsonObject definition = object(entry, fileName, "parameters");
			final String name = definition.getString("name");
			try {
				final ParameterMapKey key = new ParameterMapKey(name, definition.getString("variant"));
				if (catalogue.containsKey(key)) {
					throw new IllegalArgumentException("parameter " + key + " is already defined");
				}
				catalogue.put(key, parseConfigurationParameter(definition));
			} catch (RuntimeException | NoSuchTypeConverterException e) {
				throw badEntry(fileName, "parameter " + name, e);
			}
		}

		final Map<String, ChannelTypeDescription> channelTypes = new HashMap<String, ChannelTypeDescription>();
		for (Object entry : array(root, "channelTypes")) {
			final JsonObject definition = object(entry, fileName, "channelTypes");
			final String name = definition.getString("name");
			try {
				if (name == null || name.isEmpty()) {
					throw new IllegalArgumentException("channel type without name");
				}
				if (channelTypes.containsKey(name)) {
					throw new IllegalArgumentException("channel type is defined twice");
				}
				channelTypes.put(name, parseChannelType(name, definition, catalogue));
			} catch (RuntimeException | NoSuchTypeConverterException e) {
				throw badEntry(fileName, "channel type " + name, e);
			}
		}

		CATALOGUE.clear();
		CATALOGUE.putAll(catalogue);
		CHANNEL_TYPES.clear();
		CHANNEL_TYPES.putAll(channelTypes);
	}

	private static IllegalStateException badEntry(String fileName, String entry, Exception e) {
		return new IllegalStateException(fileName + ": bad " + entry + ": " + e.getMessage(), e);
	}

	private static JsonObject readJsonFile(File file) {
		try {
			return new JsonObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("Cannot read " + file.getPath() + ": " + e.getMessage(), e);
		}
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

	private static JsonObject object(Object entry, String fileName, String section) {
		if (!(entry instanceof JsonObject)) {
			throw new IllegalStateException(fileName + ": entry of \"" + section + "\" is not an object: " + entry);
		}
		return (JsonObject) entry;
	}

	private static ChannelTypeDescription parseChannelType(String name, JsonObject definition,
			Map<ParameterMapKey, ConfigurationParameter> catalogue) throws NoSuchTypeConverterException {
		final String channelTypeName = definition.getString("channelType", name);
		final ChannelType channelType;
		try {
			channelType = ChannelType.valueOf(channelTypeName);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("unknown channelType " + channelTypeName);
		}

		final List<StateParameter> stateParameters = new ArrayList<StateParameter>();
		final Set<String> stateNames = new HashSet<String>();
		for (Object entry : array(definition, "values")) {
			if (!(entry instanceof JsonObject)) {
				throw new IllegalArgumentException("state parameter is not an object: " + entry);
			}
			final StateParameter parameter = parseStateParameter((JsonObject) entry);
			if (!stateNames.add(parameter.getName())) {
				throw new IllegalArgumentException("state parameter " + parameter.getName() + " is defined twice");
			}
			stateParameters.add(parameter);
		}

		final ConfigurationDescription master = definition.containsField("master")
				? resolve(array(definition, "master"), catalogue, false) : null;
		final ConfigurationDescription link = definition.containsField("link")
				? resolve(array(definition, "link"), catalogue, true) : null;

		return new ChannelTypeDescription(name, channelType, stateParameters, master, link,
				linkTypes(array(definition, "linkSenderTypes")), linkTypes(array(definition, "linkReceiverTypes")));
	}

	private static ConfigurationDescription resolve(JsonArray references,
			Map<ParameterMapKey, ConfigurationParameter> catalogue, boolean link) {
		final List<ConfigurationParameter> parameters = new ArrayList<ConfigurationParameter>();
		final Set<String> names = new HashSet<String>();
		for (Object reference : references) {
			final ParameterMapKey key = parseReference(reference);
			final ConfigurationParameter parameter = catalogue.get(key);
			if (parameter == null) {
				throw new IllegalArgumentException("unknown parameter " + key);
			}
			if (link != (parameter.getListNumber() == LINK_LIST_NUMBER)) {
				throw new IllegalArgumentException("parameter " + key + " of list " + parameter.getListNumber()
						+ " does not belong to the " + (link ? "LINK" : "MASTER") + " paramset");
			}
			if (!names.add(parameter.getName())) {
				throw new IllegalArgumentException("parameter " + parameter.getName() + " is named twice");
			}
			parameters.add(parameter);
		}
		return new ConfigurationDescription(parameters);
	}

	private static ParameterMapKey parseReference(Object reference) {
		if (reference instanceof String) {
			return new ParameterMapKey((String) reference, null);
		}
		if (reference instanceof JsonObject) {
			final JsonObject object = (JsonObject) reference;
			return new ParameterMapKey(object.getString("name"), object.getString("variant"));
		}
		throw new IllegalArgumentException("bad parameter reference " + reference);
	}

	private static List<LinkType> linkTypes(JsonArray names) {
		final List<LinkType> types = new ArrayList<LinkType>();
		for (Object name : names) {
			try {
				types.add(LinkType.valueOf(String.valueOf(name)));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("unknown link type " + name);
			}
		}
		return types;
	}

	/**
	 * An inline catalogue parameter; see the class comment of ChannelTypeReader and the data file.
	 */
	private static ConfigurationParameter parseConfigurationParameter(JsonObject definition)
			throws NoSuchTypeConverterException {
		final String name = required(definition, "name");
		final LogicalType logicalType = LogicalType.valueOf(required(definition, "logicalType"));
		final ITypeConverter converter = parseConverter(definition.getObject("converter"));
		final Object[] range = range(definition, logicalType, converter);
		final ConfigurationParameter parameter = new ConfigurationParameter(name, logicalType,
				PhysicalType.valueOf(definition.getString("physicalType", PhysicalType.INTEGER.name())),
				operations(definition, (byte) (IOOperations.READ | IOOperations.WRITE)), converter,
				intValue(definition, "list", null), intValue(definition, "indexByte", null),
				intValue(definition, "indexBit", 0), intValue(definition, "lengthByte", 0),
				intValue(definition, "lengthBit", 0), range[0], range[1], range[2]);
		parameter.setUnit(definition.getString("unit", ""));
		return parameter;
	}

	private static StateParameter parseStateParameter(JsonObject definition) throws NoSuchTypeConverterException {
		final String name = required(definition, "name");
		try {
			final LogicalType logicalType = LogicalType.valueOf(required(definition, "logicalType"));
			final ITypeConverter converter = parseConverter(definition.getObject("converter"));
			final Object[] range = range(definition, logicalType, converter);
			final StateParameter parameter = new StateParameter(name, logicalType,
					PhysicalType.valueOf(definition.getString("physicalType", PhysicalType.INTEGER.name())),
					operations(definition, null), converter, range[0], range[1], range[2],
					(byte) intValue(definition, "executionCode", StateParameter.NOT_WRITEABLE_EXECUTION_CODE & 0xFF),
					(byte) intValue(definition, "dataIndex", null), (byte) intValue(definition, "dataType", 0));
			parameter.setUnit(definition.getString("unit", ""));
			return parameter;
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("state parameter " + name + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Default, minimum and maximum. Left out, they are false/false/true for BOOLEAN and ACTION, the
	 * first/first/last name for enums; numbers need "min" and "max" and default to "min".
	 */
	private static Object[] range(JsonObject definition, LogicalType logicalType, ITypeConverter converter) {
		Object defaultValue = null;
		Object minValue = null;
		Object maxValue = null;
		if (logicalType == LogicalType.BOOLEAN || logicalType == LogicalType.ACTION) {
			defaultValue = Boolean.FALSE;
			minValue = Boolean.FALSE;
			maxValue = Boolean.TRUE;
		} else if (converter instanceof StringEnumToInteger) {
			final String[] names = ((StringEnumToInteger) converter).getEnumStrings();
			defaultValue = names[0];
			minValue = names[0];
			maxValue = names[names.length - 1];
		}
		if (definition.containsField("min")) {
			minValue = definition.getValue("min");
		}
		if (definition.containsField("max")) {
			maxValue = definition.getValue("max");
		}
		if (definition.containsField("default")) {
			defaultValue = definition.getValue("default");
		} else if (defaultValue == null) {
			defaultValue = minValue;
		}
		if (minValue == null || maxValue == null || defaultValue == null) {
			throw new IllegalArgumentException("\"min\" and \"max\" are required for " + logicalType);
		}
		return new Object[] { defaultValue, minValue, maxValue };
	}

	/**
	 * "operations": ["READ", "WRITE", "EVENT"]; without it the given default applies, or the key is
	 * required if there is none.
	 */
	private static IOOperations operations(JsonObject definition, Byte defaultOperations) {
		if (!definition.containsField("operations")) {
			if (defaultOperations == null) {
				throw new IllegalArgumentException("\"operations\" is required");
			}
			return new IOOperations(defaultOperations);
		}
		byte ops = 0;
		for (Object operation : array(definition, "operations")) {
			if ("READ".equals(operation)) {
				ops |= IOOperations.READ;
			} else if ("WRITE".equals(operation)) {
				ops |= IOOperations.WRITE;
			} else if ("EVENT".equals(operation)) {
				ops |= IOOperations.EVENT;
			} else {
				throw new IllegalArgumentException("unknown operation " + operation);
			}
		}
		return new IOOperations(ops);
	}

	/**
	 * "converter": {"type": NAME, …}; null without it, so the parameter picks its default.
	 */
	private static ITypeConverter parseConverter(JsonObject converter) {
		if (converter == null) {
			return null;
		}
		final String type = required(converter, "type");
		final double factor = converter.containsField("factor") ? number(converter, "factor").doubleValue() : 1.0;
		final double offset = converter.containsField("offset") ? number(converter, "offset").doubleValue() : 0.0;
		switch (type) {
		case "BoolToInteger":
			return new BoolToInteger();
		case "IntegerToInteger":
			return new IntegerToInteger();
		case "DoubleToInteger":
			return new DoubleToInteger(factor, offset);
		case "DoubleToSignedInteger":
			return new DoubleToSignedInteger(factor, offset, intValue(converter, "bits", null));
		case "IntegerToSigned7bitInteger":
			return new IntegerToSigned7bitInteger(factor, offset);
		case "StringEnumToInteger":
			final JsonArray names = array(converter, "names");
			final String[] strings = new String[names.size()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = String.valueOf((Object) names.get(i));
			}
			return new StringEnumToInteger(strings);
		default:
			throw new IllegalArgumentException("unknown converter type " + type);
		}
	}

	private static String required(JsonObject object, String key) {
		final Object value = object.getValue(key);
		if (!(value instanceof String) || ((String) value).isEmpty()) {
			throw new IllegalArgumentException("\"" + key + "\" is required");
		}
		return (String) value;
	}

	private static Number number(JsonObject object, String key) {
		final Object value = object.getValue(key);
		if (!(value instanceof Number)) {
			throw new IllegalArgumentException("\"" + key + "\" is not a number: " + value);
		}
		return (Number) value;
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
