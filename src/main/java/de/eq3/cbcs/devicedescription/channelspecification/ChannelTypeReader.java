/*
 * Loads channeltypes.json from the given directory and publishes two static registries:
 * configuration parameters keyed by name and variant, and channel type descriptions keyed by name.
 * A load fills local maps in a set order: the two parameter factories, then the file's
 * "parameters", then its "channelTypes". The order matters because the channel types' "master" and
 * "link" lists refer back to catalogue entries. Any parse failure becomes one
 * IllegalStateException naming the file and the entry being read, and leaves the registries
 * untouched. Only after every entry has parsed are both registries cleared and refilled.
 */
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * Reads the channel types and the parameter catalogue from &lt;path&gt;/channeltypes.json into a
 * static registry, which is only replaced after a complete load.
 */
public class ChannelTypeReader {

	public static final String FILE_NAME = "channeltypes.json";

	/**
	 * Static, so it is shared by every reader instance; the static getters read it through
	 * concurrent maps.
	 */
	private static final Map<String, ChannelTypeDescription> CHANNEL_TYPES = new ConcurrentHashMap<String, ChannelTypeDescription>();
	/**
	 * Keyed by ParameterMapKey, so one parameter name can have several variants.
	 */
	private static final Map<ParameterMapKey, ConfigurationParameter> CATALOGUE = new ConcurrentHashMap<ParameterMapKey, ConfigurationParameter>();

	private final String path;

	public ChannelTypeReader(String path) {
		this.path = path;
	}

	public static ChannelTypeDescription getChannelTypeDescription(String name) {
		// A null name returns null here because ConcurrentHashMap.get throws on a null key.
		return name == null ? null : CHANNEL_TYPES.get(name);
	}

	/** the catalogue parameter with that name and variant (null = "default"), or null */
	public static ConfigurationParameter getConfigurationParameter(String name, String variant) {
		return name == null ? null : CATALOGUE.get(new ParameterMapKey(name, variant));
	}

	/** Loads the catalogue and the channel types and replaces the registry with them. */
	public void loadChannelTypeDefinitions() {
		final File file = new File(String.valueOf(path), FILE_NAME);
		// Read and JSON errors leave this method as readJson's IllegalStateException, before the
		// try below.
		final JsonObject root = readJson(file);
		final HashMap<ParameterMapKey, ConfigurationParameter> catalogue = new HashMap<ParameterMapKey, ConfigurationParameter>();
		final Map<String, ChannelTypeDescription> channelTypes = new HashMap<String, ChannelTypeDescription>();
		// Names the entry currently being parsed so the error message can point to it; it is
		// updated before each entry is handled.
		String entry = "parameter factories";
		try {
			// The factory-built parameters go in first. A file parameter with the same name and
			// variant then counts as "defined twice".
			GeneralConfigurationParameterFactory.fillParameterList(catalogue);
			LinkConfigurationParameterFactory.fillParameterList(catalogue);
			for (Object element : array(root, "parameters")) {
				final JsonObject definition = (JsonObject) element;
				entry = "parameter " + definition.getString("name");
				// put returns the previous value, so a non-null result means the key was already
				// present. The local maps are discarded on that failure, so the replacement is
				// never published.
				check(catalogue.put(new ParameterMapKey(definition.getString("name"), definition.getString("variant")),
						parseConfigurationParameter(definition)) == null, "defined twice");
			}
			for (Object element : array(root, "channelTypes")) {
				final JsonObject definition = (JsonObject) element;
				final String name = definition.getString("name");
				entry = "channel type " + name;
				check(name != null && !name.isEmpty(), "no name");
				// Channel type names must be non-empty and unique within the file.
				check(channelTypes.put(name, parseChannelType(name, definition, catalogue)) == null, "defined twice");
			}
		} catch (NoSuchTypeConverterException | RuntimeException e) {
			// Wraps NoSuchTypeConverterException, failed casts, unknown enum constants and failed
			// checks, each with the current entry; e.g. "bad channel type X: defined twice".
			throw new IllegalStateException(file.getPath() + ": bad " + entry + ": " + e.getMessage(), e);
		}
		// Reached only when both loops finish. The catalogue is cleared and refilled first, then
		// the channel types.
		CATALOGUE.clear();
		CATALOGUE.putAll(catalogue);
		CHANNEL_TYPES.clear();
		CHANNEL_TYPES.putAll(channelTypes);
	}

	/** the file's JSON object; IllegalStateException if it cannot be read */
	public static JsonObject readJson(File file) {
		try {
			// The bytes are decoded as UTF-8. Any RuntimeException from parsing the JSON is
			// wrapped the same way as an I/O error.
			return new JsonObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("Cannot read " + file.getPath() + ": " + e.getMessage(), e);
		}
	}

	/** the array under the key, empty if absent */
	public static JsonArray array(JsonObject object, String key) {
		final JsonArray array = object.getArray(key);
		// A fresh empty array lets callers loop without a null check.
		return array == null ? new JsonArray() : array;
	}

	/** throws an IllegalArgumentException with the message unless ok */
	public static void check(boolean ok, String message) {
		if (!ok) {
			throw new IllegalArgumentException(message);
		}
	}

	private static ChannelTypeDescription parseChannelType(String name, JsonObject definition,
			Map<ParameterMapKey, ConfigurationParameter> catalogue) throws NoSuchTypeConverterException {
		final List<StateParameter> stateParameters = new ArrayList<StateParameter>();
		// Detects duplicate state parameter names within this one channel type.
		final Set<String> names = new HashSet<String>();
		for (Object entry : array(definition, "values")) {
			final StateParameter parameter = parseStateParameter((JsonObject) entry);
			check(names.add(parameter.getName()), "state parameter " + parameter.getName() + " is defined twice");
			stateParameters.add(parameter);
		}
		// Without "channelType", the channel type's own name is taken as the ChannelType constant.
		// valueOf throws for a name that is not a constant.
		return new ChannelTypeDescription(name, ChannelType.valueOf(definition.getString("channelType", name)),
				stateParameters, resolve(definition, "master", catalogue), resolve(definition, "link", catalogue),
				linkTypes(array(definition, "linkSenderTypes")), linkTypes(array(definition, "linkReceiverTypes")));
	}

	/** the paramset named under the key ("master" or "link"), null without the key */
	private static ConfigurationDescription resolve(JsonObject definition, String key,
			Map<ParameterMapKey, ConfigurationParameter> catalogue) {
		// A missing key gives null, meaning no paramset. A present but empty array gives an empty
		// paramset.
		if (!definition.containsField(key)) {
			return null;
		}
		final List<ConfigurationParameter> parameters = new ArrayList<ConfigurationParameter>();
		final Set<String> names = new HashSet<String>();
		for (Object reference : array(definition, key)) {
			// A reference is either a plain name string, which means the "default" variant, or an
			// object with "name" and an optional "variant".
			final ParameterMapKey mapKey = reference instanceof JsonObject
					? new ParameterMapKey(((JsonObject) reference).getString("name"), ((JsonObject) reference).getString("variant"))
					: new ParameterMapKey((String) reference, null);
			final ConfigurationParameter parameter = catalogue.get(mapKey);
			check(parameter != null, "unknown parameter " + mapKey);
			// List 3 parameters may appear only under "link", and parameters of any other list
			// only under "master"; e.g. a list 0 parameter named under "link" fails.
			check("link".equals(key) == (parameter.getListNumber() == 3), "parameter " + mapKey + " of list "
					+ parameter.getListNumber() + " does not belong to " + key);
			// The set holds names only, so the same name in two variants is also rejected.
			check(names.add(parameter.getName()), "parameter " + parameter.getName() + " is named twice");
			parameters.add(parameter);
		}
		return new ConfigurationDescription(parameters);
	}

	private static List<LinkType> linkTypes(JsonArray names) {
		final List<LinkType> types = new ArrayList<LinkType>();
		for (Object name : names) {
			// Unknown link type names make valueOf throw IllegalArgumentException, which fails the
			// whole load.
			types.add(LinkType.valueOf(String.valueOf(name)));
		}
		return types;
	}

	private static ConfigurationParameter parseConfigurationParameter(JsonObject definition)
			throws NoSuchTypeConverterException {
		final LogicalType logicalType = LogicalType.valueOf(required(definition, "logicalType"));
		final ITypeConverter converter = parseConverter(definition.getObject("converter"));
		final Object[] range = range(definition, logicalType, converter);
		// Configuration parameters default to READ and WRITE. "list" and "indexByte" are required,
		// and the other layout fields default to 0. The ConfigurationParameter constructor rejects
		// layouts that cannot fit.
		final ConfigurationParameter parameter = new ConfigurationParameter(required(definition, "name"), logicalType,
				physicalType(definition), operations(definition, (byte) (IOOperations.READ | IOOperations.WRITE)),
				converter, intValue(definition, "list", null), intValue(definition, "indexByte", null),
				intValue(definition, "indexBit", 0), intValue(definition, "lengthByte", 0),
				intValue(definition, "lengthBit", 0), range[0], range[1], range[2]);
		parameter.setUnit(definition.getString("unit", ""));
		return parameter;
	}

	private static StateParameter parseStateParameter(JsonObject definition) throws NoSuchTypeConverterException {
		final String name = required(definition, "name");
		// Errors raised after the name is known are wrapped with it. A missing name throws before
		// this try and carries only the caller's channel type entry.
		try {
			final LogicalType logicalType = LogicalType.valueOf(required(definition, "logicalType"));
			final ITypeConverter converter = parseConverter(definition.getObject("converter"));
			final Object[] range = range(definition, logicalType, converter);
			// State parameters have no default operations, so "operations" is required, and
			// "dataIndex" is required too. "executionCode" defaults to
			// NOT_WRITEABLE_EXECUTION_CODE as an unsigned int and "dataType" defaults to 0. Each
			// is cast to byte, keeping its low 8 bits, so 255 becomes -1.
			final StateParameter parameter = new StateParameter(name, logicalType, physicalType(definition),
					operations(definition, null), converter, range[0], range[1], range[2],
					(byte) intValue(definition, "executionCode", StateParameter.NOT_WRITEABLE_EXECUTION_CODE & 0xFF),
					(byte) intValue(definition, "dataIndex", null), (byte) intValue(definition, "dataType", 0));
			parameter.setUnit(definition.getString("unit", ""));
			return parameter;
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("state parameter " + name + ": " + e.getMessage(), e);
		}
	}

	private static PhysicalType physicalType(JsonObject definition) {
		// Without "physicalType" a parameter is INTEGER.
		return PhysicalType.valueOf(definition.getString("physicalType", PhysicalType.INTEGER.name()));
	}

	/** default, minimum and maximum; only numbers need "min" and "max" */
	private static Object[] range(JsonObject definition, LogicalType logicalType, ITypeConverter converter) {
		Object defaultValue = null;
		Object minValue = null;
		Object maxValue = null;
		// BOOLEAN and ACTION get the range false to true with default false. An enum converter
		// gives its first and last names, with the first as default. Explicit "min", "max" and
		// "default" then override these.
		if (logicalType == LogicalType.BOOLEAN || logicalType == LogicalType.ACTION) {
			defaultValue = minValue = Boolean.FALSE;
			maxValue = Boolean.TRUE;
		} else if (converter instanceof StringEnumToInteger) {
			final String[] names = ((StringEnumToInteger) converter).getEnumStrings();
			// names[0] needs at least one enum string; with none this throws
			// ArrayIndexOutOfBoundsException, which the load reports like any other error.
			defaultValue = minValue = names[0];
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
		// Any parameter not given a range above, such as a number without an enum converter, fails
		// unless both "min" and "max" are present.
		check(minValue != null && maxValue != null && defaultValue != null, "\"min\" and \"max\" are required for " + logicalType);
		return new Object[] { defaultValue, minValue, maxValue };
	}

	/** "operations": ["READ", "WRITE", "EVENT"]; without it the default, or required if none */
	private static IOOperations operations(JsonObject definition, Byte defaultOperations) {
		if (!definition.containsField("operations")) {
			check(defaultOperations != null, "\"operations\" is required");
			return new IOOperations(defaultOperations);
		}
		byte ops = 0;
		for (Object operation : array(definition, "operations")) {
			// the bits READ 1, WRITE 2, EVENT 4
			final int index = Arrays.asList("READ", "WRITE", "EVENT").indexOf(operation);
			check(index >= 0, "unknown operation " + operation);
			// Bit index i sets 1 << i. Repeating a name sets the same bit again; e.g. ["READ",
			// "EVENT"] gives 1 | 4 = 5.
			ops |= 1 << index;
		}
		return new IOOperations(ops);
	}

	/** "converter": {"type": NAME, …}; null without it, so the parameter picks its default */
	private static ITypeConverter parseConverter(JsonObject converter) {
		if (converter == null) {
			return null;
		}
		final String type = required(converter, "type");
		// A factor or offset that is not a number throws ClassCastException. Absent ones default
		// to 1.0 and 0.0 below.
		final Number factor = (Number) converter.getValue("factor");
		final Number offset = (Number) converter.getValue("offset");
		final double f = factor == null ? 1.0 : factor.doubleValue();
		final double o = offset == null ? 0.0 : offset.doubleValue();
		switch (type) {
		case "BoolToInteger":
			return new BoolToInteger();
		case "IntegerToInteger":
			return new IntegerToInteger();
		case "DoubleToInteger":
			return new DoubleToInteger(f, o);
		case "DoubleToSignedInteger":
			// Only this converter reads "bits", and it is required.
			return new DoubleToSignedInteger(f, o, intValue(converter, "bits", null));
		case "IntegerToSigned7bitInteger":
			return new IntegerToSigned7bitInteger(f, o);
		case "StringEnumToInteger":
			final JsonArray names = array(converter, "names");
			final String[] strings = new String[names.size()];
			for (int i = 0; i < strings.length; i++) {
				// The Object cast makes String.valueOf(Object) receive the generic get result, so
				// an entry of any JSON type becomes its text.
				strings[i] = String.valueOf((Object) names.get(i));
			}
			return new StringEnumToInteger(strings);
		default:
			throw new IllegalArgumentException("unknown converter type " + type);
		}
	}

	/** the non-empty string under the key */
	public static String required(JsonObject object, String key) {
		final Object value = object.getValue(key);
		// Missing, non-string and empty values are all rejected with the same message.
		check(value instanceof String && !((String) value).isEmpty(), "\"" + key + "\" is required");
		return (String) value;
	}

	/** an integer, also as string such as "0x0101"; required if the default is null */
	public static int intValue(JsonObject object, String key, Integer defaultValue) {
		final Object value = object.getValue(key);
		if (value == null) {
			check(defaultValue != null, "\"" + key + "\" is required");
			return defaultValue;
		}
		if (value instanceof String) {
			// Integer.decode takes decimal, "0x" hex and leading-zero octal, so "0x0101" gives 257
			// and "010" gives 8.
			return Integer.decode((String) value);
		}
		// Fractional numbers such as 1.5 are rejected. A Long is narrowed by intValue, keeping its
		// low 32 bits.
		check(value instanceof Integer || value instanceof Long, "\"" + key + "\" is not an integer: " + value);
		return ((Number) value).intValue();
	}
}
