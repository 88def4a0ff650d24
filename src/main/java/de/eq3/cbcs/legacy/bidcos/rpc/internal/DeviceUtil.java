/*
 * Bridges legacy addresses and the backend's device model. Addresses become device ids and channel
 * indexes, devices are read from the shared map "devicemanagement.hmip.devices", and their
 * descriptions are turned into legacy device, channel and paramset descriptions. Parameter names
 * and values are translated in both directions using the three static settings, which are shared
 * by all callers and affect every later call. Descriptions and stored values are answered at once,
 * while paramset reads and writes, links, exclusion and updates only send commands through
 * AccessPointUtil.send. Unknown devices and channels raise DeviceNotFoundException; unknown
 * paramsets and parameters raise RpcRemoteException.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.vertx.java.core.Vertx;

/**
 * The device side of the legacy API: legacy addresses (prefix + device id [":" channel]), device
 * and paramset descriptions, value conversion, and the backend commands for devices and links.
 */
public final class DeviceUtil {

	/**
	 * Device id under which events of the server itself (PONG) reach the centrals.
	 */
	public static final String CENTRAL_DEVICE_ID = "CENTRAL";

	/**
	 * Prepended to every device id to form an address and stripped again when an address is
	 * parsed; empty means addresses are bare ids.
	 */
	private static String addressPrefix = "";
	/**
	 * Maps internal parameter names to legacy names; a name without an entry is used unchanged in
	 * both directions.
	 */
	private static Properties legacyParameters = new Properties();
	/**
	 * When true, enum values travel as ordinals and are typed ENUM; when false they travel as
	 * their names and are typed STRING.
	 */
	private static boolean replaceEnumValueWithOrdinal = false;

	private DeviceUtil() {
	}

	public static void setAddressPrefix(String prefix) {
		// Null is stored as "", so the concatenation and startsWith checks never see null.
		addressPrefix = prefix == null ? "" : prefix;
	}

	/**
	 * Parameter names as the centrals know them: internal name = legacy name.
	 */
	public static void setLegacyParameters(Properties parameters) {
		// The given object itself is kept, so later changes to it show up in every name lookup.
		legacyParameters = parameters;
	}

	public static void setReplaceEnumValueWithOrdinal(boolean replace) {
		replaceEnumValueWithOrdinal = replace;
	}

	// ---------------------------------------------------------------- addresses

	public static String getDeviceAddress(String deviceID) {
		return addressPrefix + deviceID;
	}

	/**
	 * A negative channel index gives the device address.
	 */
	public static String getChannelAddress(String deviceID, int channelIndex) {
		// With prefix "X-", device "ABC" and channel 3 this gives "X-ABC:3"; channel -1 gives
		// "X-ABC".
		return channelIndex < 0 ? getDeviceAddress(deviceID) : getDeviceAddress(deviceID) + ":" + channelIndex;
	}

	public static String getDeviceID(String address) {
		// Everything from the first colon on is dropped before the prefix check, so "X-abc:3" with
		// prefix "X-" gives "ABC".
		String deviceAddress = address.contains(":") ? address.substring(0, address.indexOf(':')) : address;
		// The prefix match is case-sensitive and happens before upper-casing. For example, "x-abc"
		// with prefix "X-" keeps its prefix and becomes "X-ABC".
		if (!addressPrefix.isEmpty() && deviceAddress.startsWith(addressPrefix)) {
			deviceAddress = deviceAddress.substring(addressPrefix.length());
		}
		// Upper-casing makes the id part match the device map regardless of how the caller cased
		// it.
		return deviceAddress.toUpperCase();
	}

	/**
	 * @return the channel of a channel address, 0 for a device address
	 */
	public static int getChannelIndex(String address) {
		int separator = address.indexOf(':');
		// "X-ABC:3" gives 3; text after the colon that is not an integer throws
		// NumberFormatException.
		return separator < 0 ? 0 : Integer.parseInt(address.substring(separator + 1));
	}

	public static IDevice getDevice(String address, Vertx vertx) throws DeviceNotFoundException {
		return getShareableDevice(getDeviceID(address), vertx);
	}

	private static ShareableHMIPDevice getShareableDevice(String deviceID, Vertx vertx) throws DeviceNotFoundException {
		ShareableHMIPDevice device = vertx.sharedData().<String, ShareableHMIPDevice>getMap("devicemanagement.hmip.devices").get(deviceID);
		if (device == null) {
			throw new DeviceNotFoundException("unknown device " + deviceID);
		}
		return device;
	}

	private static IChannel getChannel(String address, Vertx vertx) throws DeviceNotFoundException {
		// A device address resolves to channel 0, since getChannelIndex returns 0 when there is no
		// colon.
		IChannel channel = getDevice(address, vertx).getChannel(getChannelIndex(address));
		if (channel == null) {
			throw new DeviceNotFoundException("unknown channel " + address);
		}
		return channel;
	}

	// ---------------------------------------------------------------- descriptions

	public static List<DeviceDescription> listDevices(Vertx vertx) throws AccessPointNotFoundException {
		// Called only for its exception, so listing fails when no access point is known even if
		// devices are stored.
		AccessPointUtil.getAccessPoint(vertx);
		List<DeviceDescription> descriptions = new ArrayList<DeviceDescription>();
		for (ShareableHMIPDevice device : vertx.sharedData().<String, ShareableHMIPDevice>getMap("devicemanagement.hmip.devices").values()) {
			descriptions.addAll(createDeviceDescriptions(device));
		}
		return descriptions;
	}

	public static List<DeviceDescription> getDeviceDescriptions(String address, Vertx vertx) throws DeviceNotFoundException {
		return getDeviceDescriptionsByID(getDeviceID(address), vertx);
	}

	/**
	 * The description of the device followed by those of its channels.
	 */
	public static List<DeviceDescription> getDeviceDescriptionsByID(String deviceID, Vertx vertx) throws DeviceNotFoundException {
		return createDeviceDescriptions(getShareableDevice(deviceID, vertx));
	}

	/**
	 * Builds the device entry first and then one entry per channel, in the order of the device's
	 * channel list.
	 */
	private static List<DeviceDescription> createDeviceDescriptions(IDevice device) {
		List<DeviceDescription> descriptions = new ArrayList<DeviceDescription>();
		String deviceAddress = getDeviceAddress(device.getID());
		String type = device.getDeviceType().getLabel();
		List<IChannel> channels = device.getChannelList();
		String[] children = new String[channels.size()];
		for (int i = 0; i < children.length; i++) {
			children[i] = getChannelAddress(device.getID(), channels.get(i).getIndex());
		}
		DeviceDescription deviceDescription = new DeviceDescription();
		deviceDescription.setType(type);
		deviceDescription.setSubtype(device.getDeviceDescription().getType());
		deviceDescription.setAddress(deviceAddress);
		// The radio address is parsed as hexadecimal, e.g. "1A2B" becomes 6699; a non-hex address
		// throws NumberFormatException.
		deviceDescription.setRfAddress(Integer.parseInt(device.getAddress(), 16));
		deviceDescription.setChildren(children);
		deviceDescription.setParent("");
		deviceDescription.setParamsets(new String[] { "MASTER", "SERVICE" });
		deviceDescription.setFirmware(formatVersion(device.getFirmwareVersion()));
		deviceDescription.setAvailableFirmware(formatVersion(device.getAvailableFirmwareVersion()));
		deviceDescription.setUpdatable(device.getDeviceType().isUpdatable() ? 1 : 0);
		deviceDescription.setFirmwareUpdateState(device.getUpdateState().name());
		deviceDescription.setVersion(device.getDeviceDescription().getVersion());
		deviceDescription.setFlags(1);
		deviceDescription.setInterface(device.getAccessPoint() == null ? "" : device.getAccessPoint().getID());
		deviceDescription.setRxMode(device.getListenerMode().getValue());
		deviceDescription.setRoaming(0);
		descriptions.add(deviceDescription);

		for (IChannel channel : channels) {
			ChannelTypeDescription channelType = channel.getChannelDescription().getChannelTypeDescription();
			DeviceDescription channelDescription = new DeviceDescription();
			channelDescription.setType(channelType.getName());
			channelDescription.setAddress(getChannelAddress(device.getID(), channel.getIndex()));
			channelDescription.setParent(deviceAddress);
			channelDescription.setParentType(type);
			channelDescription.setIndex(channel.getIndex());
			channelDescription.setParamsets(getParamsetTypes(channelType));
			channelDescription.setVersion(device.getDeviceDescription().getVersion());
			// Channel 0 gets flags 3, every other channel 1.
			channelDescription.setFlags(channel.getIndex() == 0 ? 3 : 1);
			channelDescription.setLinkSourceRoles(joinLinkTypes(channelType.getLinkSenderTypes()));
			channelDescription.setLinkTargetRoles(joinLinkTypes(channelType.getLinkReceiverTypes()));
			// A channel with sender link types reports direction 1 even if it also receives.
			// Receiver-only gives 2, and neither gives 0.
			channelDescription.setDirection(!channelType.getLinkSenderTypes().isEmpty() ? 1
					: !channelType.getLinkReceiverTypes().isEmpty() ? 2 : 0);
			channelDescription.setAesActive(0);
			descriptions.add(channelDescription);
		}
		return descriptions;
	}

	private static String[] getParamsetTypes(ChannelTypeDescription channelType) {
		List<String> types = new ArrayList<String>();
		// MASTER and VALUES are always offered; LINK is added only when the channel type has a
		// link configuration.
		types.add("MASTER");
		types.add("VALUES");
		if (channelType.getLinkConfigurationDescription() != null) {
			types.add("LINK");
		}
		return types.toArray(new String[types.size()]);
	}

	private static String joinLinkTypes(List<LinkType> linkTypes) {
		StringBuilder builder = new StringBuilder();
		for (LinkType linkType : linkTypes) {
			// Names are separated by single spaces; an empty list gives "".
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(linkType.name());
		}
		return builder.toString();
	}

	private static String formatVersion(int version) {
		// Only the low 16 bits count: 0x0102 (258) becomes "1.2.0", and any higher bits are
		// dropped.
		return ((version >> 8) & 0xFF) + "." + (version & 0xFF) + ".0";
	}

	/**
	 * The description of a paramset: one struct per parameter with TYPE, OPERATIONS, FLAGS,
	 * DEFAULT, MIN, MAX, UNIT, TAB_ORDER and, for enums, VALUE_LIST. A device address describes its
	 * SERVICE paramset (MASTER and VALUES of channel 0 otherwise); a link partner's address as
	 * paramset type describes the LINK paramset.
	 */
	public static RpcStruct getParamsetDescription(String address, String paramSetType, Vertx vertx) throws DeviceNotFoundException {
		List<? extends AbstractParameter> parameters = getParameters(address, paramSetType, vertx);
		RpcStruct description = new RpcStruct();
		// TAB_ORDER counts 0, 1, 2 in the order getParameters returns the parameters.
		int tabOrder = 0;
		for (AbstractParameter parameter : parameters) {
			RpcStruct parameterDescription = new RpcStruct();
			parameterDescription.put("ID", getLegacyName(parameter.getName()));
			parameterDescription.put("TYPE", getLegacyType(parameter));
			parameterDescription.put("OPERATIONS", (int) parameter.getIoOperations().getValue());
			parameterDescription.put("FLAGS", 1);
			// Defaults and limits pass through toLegacyValue. With ordinals on, an enum default
			// becomes its index, and null limits become "".
			parameterDescription.put("DEFAULT", toLegacyValue(parameter, parameter.getDefaultValue()));
			parameterDescription.put("MIN", toLegacyValue(parameter, parameter.getMinValue()));
			parameterDescription.put("MAX", toLegacyValue(parameter, parameter.getMaxValue()));
			parameterDescription.put("UNIT", parameter.getUnit());
			parameterDescription.put("TAB_ORDER", tabOrder++);
			// VALUE_LIST is added only when the parameter's converter holds enum strings.
			if (parameter.getTypeConverter() instanceof StringEnumToInteger) {
				parameterDescription.put("VALUE_LIST", ((StringEnumToInteger) parameter.getTypeConverter()).getEnumStrings());
			}
			// Entries are keyed by legacy name, so two parameters mapped to the same legacy name
			// leave only the later one.
			description.put(getLegacyName(parameter.getName()), parameterDescription);
		}
		return description;
	}

	public static String getParamsetID(String address, String type, Vertx vertx) throws DeviceNotFoundException {
		IDevice device = getDevice(address, vertx);
		// Called only to validate: an unknown paramset type throws here before any id is built.
		getParameters(address, type, vertx);
		if (!address.contains(":")) {
			// For a device address the id is the type label plus the paramset type, e.g. label "T"
			// with MASTER gives "T_MASTER".
			return device.getDeviceType().getLabel() + "_" + type;
		}
		return getChannel(address, vertx).getChannelDescription().getChannelTypeDescription().getName() + "_"
				+ (isParamsetType(type) ? type : "LINK");
	}

	private static boolean isParamsetType(String type) {
		return "MASTER".equals(type) || "VALUES".equals(type) || "SERVICE".equals(type) || "LINK".equals(type);
	}

	private static List<? extends AbstractParameter> getParameters(String address, String paramSetType, Vertx vertx)
			throws DeviceNotFoundException {
		IDevice device = getDevice(address, vertx);
		ConfigurationDescription configuration;
		if (!address.contains(":")) {
			// A device address knows only MASTER and SERVICE, and MASTER has no parameters here,
			// so it yields an empty list.
			if (!"MASTER".equals(paramSetType) && !"SERVICE".equals(paramSetType)) {
				throw new RpcRemoteException(-3, "unknown paramset " + paramSetType);
			}
			configuration = "SERVICE".equals(paramSetType) ? device.getDeviceDescription().getServiceDescription() : null;
		} else {
			ChannelTypeDescription channelType = getChannel(address, vertx).getChannelDescription().getChannelTypeDescription();
			if ("VALUES".equals(paramSetType)) {
				return channelType.getStateParameters();
			} else if ("MASTER".equals(paramSetType)) {
				configuration = channelType.getConfigurationDescription();
			} else if ("LINK".equals(paramSetType) || (!isParamsetType(paramSetType) && isKnownDevice(paramSetType, vertx))) {
				configuration = channelType.getLinkConfigurationDescription();
			} else {
				throw new RpcRemoteException(-3, "unknown paramset " + paramSetType);
			}
		}
		// A missing configuration yields a new empty list rather than null.
		return configuration == null ? new ArrayList<AbstractParameter>() : configuration.getParameters();
	}

	private static boolean isKnownDevice(String address, Vertx vertx) {
		// Goes through getDeviceID, so a prefixed channel address of a stored device also counts
		// as known.
		return vertx.sharedData().getMap("devicemanagement.hmip.devices").containsKey(getDeviceID(address));
	}

	private static String getLegacyType(AbstractParameter parameter) {
		switch (parameter.getLogicalType()) {
		case BOOLEAN:
			return "BOOL";
		case ENUM:
			// Matches toLegacyValue, which turns enum names into ordinals only when that setting
			// is on.
			return replaceEnumValueWithOrdinal ? "ENUM" : "STRING";
		default:
			return parameter.getLogicalType().name();
		}
	}

	private static String getLegacyName(String name) {
		return legacyParameters.getProperty(name, name);
	}

	private static String getInternalName(String legacyName) {
		// Reverse lookup by linear scan over the mapping; a legacy name with no internal
		// counterpart comes back unchanged.
		for (String name : legacyParameters.stringPropertyNames()) {
			if (legacyParameters.getProperty(name).equals(legacyName)) {
				return name;
			}
		}
		return legacyName;
	}

	// ---------------------------------------------------------------- values

	/**
	 * Converts one value between the backend and the legacy form (toLegacy), by the parameter of the
	 * channel's paramset: enums as ordinals where configured. Values of unknown parameters pass as
	 * they are.
	 */
	public static Object convertParameterValue(IDevice device, int channelIndex, String key, Object value, boolean toLegacy,
			String paramsetType) {
		// The direction decides the key form: backend keys are already internal names, while
		// legacy keys are mapped back first.
		AbstractParameter parameter = findParameter(device, channelIndex, toLegacy ? key : getInternalName(key), paramsetType);
		if (parameter == null) {
			return value;
		}
		return toLegacy ? toLegacyValue(parameter, value) : fromLegacyValue(parameter, value);
	}

	private static AbstractParameter findParameter(IDevice device, int channelIndex, String name, String paramsetType) {
		// A missing device or channel yields null, and convertParameterValue then passes the value
		// through unchanged.
		if (device == null || device.getChannel(channelIndex) == null) {
			return null;
		}
		ChannelTypeDescription channelType = device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription();
		List<? extends AbstractParameter> parameters;
		if ("VALUES".equals(paramsetType)) {
			parameters = channelType.getStateParameters();
		} else {
			ConfigurationDescription configuration = "MASTER".equals(paramsetType) ? channelType.getConfigurationDescription()
					: channelType.getLinkConfigurationDescription();
			parameters = configuration == null ? new ArrayList<AbstractParameter>() : configuration.getParameters();
		}
		for (AbstractParameter parameter : parameters) {
			// Exact, case-sensitive match on the internal name; the first match wins.
			if (parameter.getName().equals(name)) {
				return parameter;
			}
		}
		return null;
	}

	private static Object toLegacyValue(AbstractParameter parameter, Object value) {
		// Ordinal conversion needs all four conditions. With enum strings {"OFF","ON"}, "ON"
		// becomes 1, while a name not in the list falls through to the checks below.
		if (value != null && parameter.getLogicalType() == LogicalType.ENUM && replaceEnumValueWithOrdinal
				&& parameter.getTypeConverter() instanceof StringEnumToInteger) {
			String[] names = ((StringEnumToInteger) parameter.getTypeConverter()).getEnumStrings();
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(value)) {
					return i;
				}
			}
		}
		// Numbers are normalised to double for FLOAT parameters and to int for INTEGER parameters;
		// any fraction is dropped in the int case.
		if (value instanceof Number && parameter.getLogicalType() == LogicalType.FLOAT) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Number && parameter.getLogicalType() == LogicalType.INTEGER) {
			return ((Number) value).intValue();
		}
		// Null becomes "", so the legacy side never receives a null value.
		return value == null ? "" : value;
	}

	private static Object fromLegacyValue(AbstractParameter parameter, Object value) {
		// This does not check the ordinal setting: any number for such an enum is read as an
		// index, so 1 becomes "ON". Out-of-range numbers are returned as they are.
		if (value instanceof Number && parameter.getLogicalType() == LogicalType.ENUM
				&& parameter.getTypeConverter() instanceof StringEnumToInteger) {
			String[] names = ((StringEnumToInteger) parameter.getTypeConverter()).getEnumStrings();
			int ordinal = ((Number) value).intValue();
			if (ordinal >= 0 && ordinal < names.length) {
				return names[ordinal];
			}
		}
		return value;
	}

	/**
	 * Converts a paramset from the backend to the legacy form.
	 */
	public static RpcStruct convertValues(String address, String paramSetType, RpcStruct values, Vertx vertx)
			throws DeviceNotFoundException {
		IDevice device = getDevice(address, vertx);
		RpcStruct converted = new RpcStruct();
		// Input keys are internal names; the output uses legacy names, with each value converted
		// against the channel taken from the address.
		for (Map.Entry<String, Object> value : values.entrySet()) {
			converted.put(getLegacyName(value.getKey()), convertParameterValue(device, getChannelIndex(address), value.getKey(),
					value.getValue(), true, paramSetType));
		}
		return converted;
	}

	/**
	 * Like {@link #convertValues}, with every parameter of the paramset present: those without a
	 * value are given as "".
	 */
	public static RpcStruct getUndefinedValueParamset(String address, String paramSetType, RpcStruct values, Vertx vertx)
			throws DeviceNotFoundException {
		RpcStruct converted = convertValues(address, paramSetType, values, vertx);
		// getParameters throws for an unknown paramset, even after the values have been converted.
		for (AbstractParameter parameter : getParameters(address, paramSetType, vertx)) {
			if (!converted.containsKey(getLegacyName(parameter.getName()))) {
				converted.put(getLegacyName(parameter.getName()), "");
			}
		}
		return converted;
	}

	/**
	 * The last known value of a status parameter, as the device last reported it; the parameter's
	 * default while the device has reported none.
	 */
	public static Object getValue(String address, String key, int mode, Vertx vertx) throws DeviceNotFoundException {
		IDevice device = getDevice(address, vertx);
		IChannel channel = getChannel(address, vertx);
		String name = getInternalName(key);
		AbstractParameter parameter = findParameter(device, channel.getIndex(), name, "VALUES");
		if (parameter == null) {
			// Code -5 is used for a name missing from the channel's VALUES parameters.
			throw new RpcRemoteException(-5, "unknown parameter " + key);
		}
		// Values are stored under the internal name, not under the legacy key.
		Object value = channel.getValues().get(name);
		// A value the channel lacks falls back to the parameter default; either one then passes
		// through toLegacyValue.
		return toLegacyValue(parameter, value == null ? parameter.getDefaultValue() : value);
	}

	/**
	 * The service messages of all devices: CONFIG_PENDING on channel 0 of a device with
	 * configuration still to be sent, UNREACH for a cyclic device whose cyclic timeout ran out.
	 */
	public static Object[][] getServiceMessages(Vertx vertx) {
		List<Object[]> messages = new ArrayList<Object[]>();
		long now = System.currentTimeMillis();
		for (ShareableHMIPDevice device : vertx.sharedData().<String, ShareableHMIPDevice>getMap("devicemanagement.hmip.devices").values()) {
			// At most one CONFIG_PENDING is added per device, whether device or link configuration
			// is pending.
			if (device.isDeviceConfigPending() || device.isLinkConfigPending()) {
				messages.add(new Object[] { getChannelAddress(device.getID(), 0), "CONFIG_PENDING", Boolean.TRUE });
			}
			// All four conditions must hold. With an interval of 600000 ms and the last cyclic
			// telegram 700000 ms ago, UNREACH is reported. A device without a recorded telegram,
			// or with a zero interval, never gets UNREACH.
			if (device.getListenerMode().isCyclicListener() && device.isLastCyclicInfoTelegramTimestampSet()
					&& device.getCyclicTimeoutInterval() > 0
					&& now - device.getLastCyclicInfoTelegramTimestamp() > device.getCyclicTimeoutInterval()) {
				messages.add(new Object[] { getChannelAddress(device.getID(), 0), "UNREACH", Boolean.TRUE });
			}
		}
		// Each row holds the channel-0 address, the message name and TRUE.
		return messages.toArray(new Object[messages.size()][]);
	}

	/**
	 * Device commands go through the device's own access point, not the first one the shared map
	 * yields.
	 */
	private static String getAccessPointID(IDevice device) throws AccessPointNotFoundException {
		if (device.getAccessPoint() == null) {
			throw new AccessPointNotFoundException("device " + device.getID() + " has no access point");
		}
		return device.getAccessPoint().getID();
	}

	private static Map<String, Object> fromLegacyValues(IDevice device, int channelIndex, Map<String, Object> values,
			String paramsetType) {
		Map<String, Object> converted = new HashMap<String, Object>();
		for (Map.Entry<String, Object> value : values.entrySet()) {
			// Keys become internal names, while the conversion looks up the parameter from the
			// legacy key.
			converted.put(getInternalName(value.getKey()),
					convertParameterValue(device, channelIndex, value.getKey(), value.getValue(), false, paramsetType));
		}
		return converted;
	}

	public static void setValue(String address, String valueKey, Object value, int requestID, Vertx vertx)
			throws AccessPointNotFoundException, DeviceNotFoundException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(valueKey, value);
		// A single value is sent as a one-entry VALUES paramset and so becomes a DEVICE_VALUE_SET.
		putParameterSet(address, "VALUES", new RpcStruct(values), requestID, vertx);
	}

	/**
	 * VALUES go to the device as DEVICE_VALUE_SET, MASTER as DEVICE_CONFIG_SET, a link partner's
	 * address as paramset type as LINK_CONFIG_SET.
	 */
	public static void putParameterSet(String address, String paramSetType, RpcStruct parameterSet, int requestID, Vertx vertx)
			throws AccessPointNotFoundException, DeviceNotFoundException {
		IDevice device = getDevice(address, vertx);
		int channelIndex = getChannelIndex(address);
		String caller = LegacyNotificationHandler.CALLER_ID_LEGACY;
		if ("VALUES".equals(paramSetType) || "MASTER".equals(paramSetType)) {
			BackendCommandType type = "VALUES".equals(paramSetType) ? BackendCommandType.DEVICE_VALUE_SET
					: BackendCommandType.DEVICE_CONFIG_SET;
			AccessPointUtil.send(vertx, new DeviceChannelValuesCommandDTO(type, getAccessPointID(device), device.getID(), channelIndex,
					fromLegacyValues(device, channelIndex, parameterSet, paramSetType), caller, requestID).toJson());
		} else if (isParamsetType(paramSetType)) {
			throw new RpcRemoteException(-3, "unknown paramset " + paramSetType);
		} else {
			// The values of a link are converted against the channel's link configuration.
			AccessPointUtil.send(vertx, new LinkValuesCommandDTO(BackendCommandType.LINK_CONFIG_SET, getAccessPointID(device),
					device.getID(), channelIndex, createLinkPartner(paramSetType), fromLegacyValues(device, channelIndex, parameterSet, "LINK"),
					caller, requestID).toJson());
		}
	}

	/**
	 * VALUES are read as DEVICE_VALUE_GET, MASTER as DEVICE_CONFIG_GET, SERVICE as
	 * DEVICE_SERVICE_ASK, a link partner's address as paramset type as LINK_CONFIG_GET.
	 */
	public static void getParameterSet(String address, String paramSetType, int requestID, Vertx vertx)
			throws AccessPointNotFoundException, DeviceNotFoundException {
		IDevice device = getDevice(address, vertx);
		int channelIndex = getChannelIndex(address);
		// The access point is resolved before the type is checked, so a device without one fails
		// even for an invalid type.
		String accessPointID = getAccessPointID(device);
		String caller = LegacyNotificationHandler.CALLER_ID_LEGACY;
		if ("VALUES".equals(paramSetType)) {
			AccessPointUtil.send(vertx, new DeviceChannelCommandDTO(BackendCommandType.DEVICE_VALUE_GET, accessPointID, device.getID(),
					channelIndex, caller, requestID).toJson());
		} else if ("MASTER".equals(paramSetType)) {
			AccessPointUtil.send(vertx, new DeviceChannelCommandDTO(BackendCommandType.DEVICE_CONFIG_GET, accessPointID, device.getID(),
					channelIndex, caller, requestID).toJson());
		} else if ("SERVICE".equals(paramSetType)) {
			AccessPointUtil.send(vertx, new DeviceCommandDTO(BackendCommandType.DEVICE_SERVICE_ASK, accessPointID, device.getID(),
					caller, requestID).toJson());
		} else if (isParamsetType(paramSetType)) {
			// LINK given by name fails with -3; link paramsets are read by passing the partner's
			// address instead.
			throw new RpcRemoteException(-3, "unknown paramset " + paramSetType);
		} else {
			AccessPointUtil.send(vertx, new LinkCommandDTO(BackendCommandType.LINK_CONFIG_GET, accessPointID, device.getID(), channelIndex,
					createLinkPartner(paramSetType), caller, requestID).toJson());
		}
	}

	private static LinkPartnerDTO createLinkPartner(String address) {
		// A device address used as partner gives channel 0.
		return new LinkPartnerDTO(getDeviceID(address), getChannelIndex(address));
	}

	// ---------------------------------------------------------------- links

	public static LinkInfo[] getAllLinks(Integer flags, Vertx vertx) {
		List<LinkInfo> links = new ArrayList<LinkInfo>();
		for (ShareableHMIPDevice device : vertx.sharedData().<String, ShareableHMIPDevice>getMap("devicemanagement.hmip.devices").values()) {
			for (IChannel channel : device.getChannelList()) {
				// Only channels with sender link types contribute, each one adding an entry per
				// link partner.
				addLinks(device, channel, links, true);
			}
		}
		return links.toArray(new LinkInfo[links.size()]);
	}

	/**
	 * The links of a channel, or of every channel of a device address, in both directions.
	 */
	public static LinkInfo[] getLinks(String address, Integer flags, Vertx vertx) throws DeviceNotFoundException {
		IDevice device = getDevice(address, vertx);
		List<LinkInfo> links = new ArrayList<LinkInfo>();
		if (address.contains(":")) {
			// A channel address lists only that channel; a device address covers all of its
			// channels.
			addLinks(device, getChannel(address, vertx), links, false);
		} else {
			for (IChannel channel : device.getChannelList()) {
				addLinks(device, channel, links, false);
			}
		}
		return links.toArray(new LinkInfo[links.size()]);
	}

	/**
	 * A channel that sends (has sender link types) is the sender of its links, else the receiver.
	 */
	private static void addLinks(IDevice device, IChannel channel, List<LinkInfo> links, boolean sendersOnly) {
		// Sender status comes from the channel type alone and decides which of the two addresses
		// is the sender.
		boolean sender = !channel.getChannelDescription().getChannelTypeDescription().getLinkSenderTypes().isEmpty();
		if (sendersOnly && !sender) {
			return;
		}
		String channelAddress = getChannelAddress(device.getID(), channel.getIndex());
		for (LinkPartner partner : channel.getLinkPartners()) {
			String partnerAddress = getChannelAddress(partner.getDeviceId(), partner.getChannelIndex());
			LinkInfo link = new LinkInfo();
			link.setSender(sender ? channelAddress : partnerAddress);
			link.setReceiver(sender ? partnerAddress : channelAddress);
			// Name and description come from LinkUtil, keyed by the sender and receiver addresses.
			LinkShortInfo info = LinkUtil.getLinkInfo(link.getSender(), link.getReceiver());
			link.setName(info.getName());
			link.setDescription(info.getDescription());
			link.setFlags(0);
			links.add(link);
		}
	}

	public static void addLink(String sender, String receiver, String name, String description, int requestID, Vertx vertx)
			throws AccessPointNotFoundException {
		sendLinkCommand(BackendCommandType.LINK_CREATE, sender, receiver, requestID, vertx);
	}

	public static void removeLink(String sender, String receiver, int requestID, Vertx vertx) throws AccessPointNotFoundException {
		sendLinkCommand(BackendCommandType.LINK_REMOVE, sender, receiver, requestID, vertx);
	}

	private static void sendLinkCommand(BackendCommandType type, String sender, String receiver, int requestID, Vertx vertx)
			throws AccessPointNotFoundException {
		// Uses the first known access point, not the sender device's own. The sender is not looked
		// up, so an unknown sender raises no DeviceNotFoundException here.
		ShareableHMIPAccessPoint accessPoint = AccessPointUtil.getAccessPoint(vertx);
		AccessPointUtil.send(vertx, new LinkCommandDTO(type, accessPoint.getID(), getDeviceID(sender), getChannelIndex(sender),
				createLinkPartner(receiver), LegacyNotificationHandler.CALLER_ID_LEGACY, requestID).toJson());
	}

	public static void setLinkInfo(String sender, String receiver, String name, String description) {
		LinkUtil.setLinkInfo(sender, receiver, name, description);
	}

	public static LinkShortInfo getLinkInfo(String sender, String receiver) {
		return LinkUtil.getLinkInfo(sender, receiver);
	}

	/**
	 * Links the channel to the central so that it reports its values, unless it is linked already.
	 * 
	 * @return true when an answer has to be awaited
	 */
	public static boolean createCentralLink(String address, int requestID, Vertx vertx)
			throws AccessPointNotFoundException, DeviceNotFoundException {
		IChannel channel = getChannel(address, vertx);
		ShareableHMIPAccessPoint accessPoint = AccessPointUtil.getAccessPoint(vertx);
		for (LinkPartner partner : channel.getLinkPartners()) {
			// Any partner whose device id equals the access point id counts as the central link,
			// whatever its channel.
			if (partner.getDeviceId().equals(accessPoint.getID())) {
				return false;
			}
		}
		// The new link targets channel 0 of the access point.
		AccessPointUtil.send(vertx, new LinkCommandDTO(BackendCommandType.LINK_CREATE, accessPoint.getID(), getDeviceID(address),
				getChannelIndex(address), new LinkPartnerDTO(accessPoint.getID(), 0), LegacyNotificationHandler.CALLER_ID_LEGACY,
				requestID).toJson());
		return true;
	}

	// ---------------------------------------------------------------- delete, firmware

	/**
	 * DEVICE_EXCLUDE; without sendExclude the device is removed without telling it.
	 */
	public static void excludeDevice(String address, Integer flags, int requestID, Vertx vertx, boolean sendExclude)
			throws AccessPointNotFoundException, DeviceNotFoundException {
		IDevice device = getDevice(address, vertx);
		// The flag is sent inverted, and null flags are sent as 0.
		AccessPointUtil.send(vertx, new DeviceExclusionCommandDTO(BackendCommandType.DEVICE_EXCLUDE, getAccessPointID(device),
				device.getID(), !sendExclude, flags == null ? 0 : flags, LegacyNotificationHandler.CALLER_ID_LEGACY, requestID).toJson());
	}

	public static boolean isUpdateInstallable(String address, Vertx vertx) throws DeviceNotFoundException {
		IDevice device = getDevice(address, vertx);
		// All three conditions must hold: an updatable type, a strictly higher available version
		// and the READY_FOR_UPDATE state.
		return device.getDeviceType().isUpdatable() && device.getAvailableFirmwareVersion() > device.getFirmwareVersion()
				&& device.getUpdateState() == HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE;
	}

	public static void installUpdate(String address, int requestID, Vertx vertx)
			throws AccessPointNotFoundException, DeviceNotFoundException {
		IDevice device = getDevice(address, vertx);
		AccessPointUtil.send(vertx, new DeviceCommandDTO(BackendCommandType.DEVICE_DO_UPDATE, getAccessPointID(device), device.getID(),
				LegacyNotificationHandler.CALLER_ID_LEGACY, requestID).toJson());
	}

	public static boolean isDeviceNonPermanentListener(String address, Vertx vertx) throws DeviceNotFoundException {
		return getDevice(address, vertx).getListenerMode().isNonPermanentListener();
	}
}
