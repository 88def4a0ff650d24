/*
 * Builds a device's stored record by reflection and rebuilds a device from such a record.
 * createRecord walks from the concrete class up to Object and collects zero-argument getters
 * annotated with Property or Properties. It sorts them by order, invokes each, optionally reads an
 * embedded subproperty from the result, and keeps the order in a LinkedHashMap. createDevice reads
 * fixed keys back, resolves the device type from the type list and firmware version, and returns
 * null when that fails.
 */
package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.persistence.Properties;
import de.eq3.cbcs.devicemanagement.persistence.Property;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns a device into its stored record, the values of its {@link Property} getters by name, and back.
 */
public final class DeviceRecordUtil {

	public static final String DEVICE_ID = "deviceId";
	public static final String ACCESS_POINT_ID = "accessPointId";

	private DeviceRecordUtil() {
	}

	/** An annotated getter of a subclass replaces the one of its superclass. */
	public static Map<String, Object> createRecord(HMIPDevice device) {
		final List<Object[]> properties = new ArrayList<Object[]>();
		final Set<String> seenMethods = new HashSet<String>();
		// Subclasses are visited first, so seenMethods claims a name for the most derived
		// annotated getter, and the superclass getter of the same name is skipped. Methods are
		// matched by name only.
		for (Class<?> type = device.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				Property property = method.getAnnotation(Property.class);
				Properties propertyList = method.getAnnotation(Properties.class);
				// Bridge methods and methods with parameters are excluded before seenMethods.add
				// runs, so only a real annotated getter can claim a name.
				if ((property == null && propertyList == null) || method.isBridge()
						|| method.getParameterTypes().length != 0 || !seenMethods.add(method.getName())) {
					continue;
				}
				if (property != null) {
					properties.add(new Object[] { property, method });
				}
				if (propertyList != null) {
					// A Properties getter adds one entry per contained Property, each reading the
					// same getter.
					for (Property p : propertyList.value()) {
						properties.add(new Object[] { p, method });
					}
				}
			}
		}
		// The sort is stable, so entries with equal order keep their discovery order, subclass
		// first. Within one class, getDeclaredMethods returns methods in no guaranteed order.
		properties.sort(Comparator.comparingInt(entry -> ((Property) entry[0]).order()));
		final Map<String, Object> record = new LinkedHashMap<String, Object>();
		for (Object[] entry : properties) {
			Property property = (Property) entry[0];
			Object value = invoke((Method) entry[1], device);
			// The subproperty is read through a public zero-argument method of the value's runtime
			// class. A null value stays null and skips this step.
			if (property.embedded() && value != null) {
				try {
					value = invoke(value.getClass().getMethod(property.subproperty()), value);
				} catch (NoSuchMethodException e) {
					throw new IllegalStateException("no getter " + property.subproperty() + " for property " + property.name(), e);
				}
			}
			// If two properties share a name, the later value wins, but the key keeps its first
			// position in the LinkedHashMap.
			record.put(property.name(), value);
		}
		return record;
	}

	/** the device (without access point), or null if its type is unknown */
	public static ShareableHMIPDevice createDevice(Map<String, Object> record,
			Map<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes) {
		// Numbers are read through intValue, so any missing field, including the type keys,
		// becomes 0.
		int firmwareVersion = intValue(record, "firmwareVersion");
		ShareableDeviceTypeList typeList = deviceTypes.get(
				new DeviceTypeMapKey(intValue(record, "deviceType"), intValue(record, "deviceManufacturer")));
		DeviceType type = DeviceType.findDeviceTypeByVersion(typeList, firmwareVersion);
		// An unknown type, or one whose description is not an HMIP description, returns null
		// instead of a device.
		if (type == null || !(type.getDeviceDescription() instanceof HMIPDeviceDescription)) {
			return null;
		}
		ShareableHMIPDevice device = new ShareableHMIPDevice((String) record.get(DEVICE_ID),
				(HMIPDeviceDescription) type.getDeviceDescription(), (String) record.get("deviceAddress"),
				firmwareVersion, intValue(record, "securityCounter"), (byte) 0,
				ListenerMode.fromValue((byte) intValue(record, "listenerMode")), type);
		device.setInclusionState(InclusionState.fromValue(intValue(record, "inclusionState")));
		// A missing or non-Boolean value counts as false.
		device.setDeviceConfigPending(Boolean.TRUE.equals(record.get("configPending")));
		device.setLinkConfigPending(Boolean.TRUE.equals(record.get("linkConfigPending")));
		device.setAvailableFirmwareVersion(intValue(record, "availableFirmware"));
		device.setUpdateState(HMIPDeviceFirmwareUpdateState.fromValue(intValue(record, "updateState")));
		device.setUpdateID((byte) intValue(record, "updateID"));
		device.setDeliveringFirmwareVersion(intValue(record, "deliveringFirmwareVersion"));
		device.setOtauErrorCount(intValue(record, "otauErrorCount"));
		// The timestamp is set only when stored as a number; otherwise the device keeps its own
		// default.
		Object timestamp = record.get("firstInclusionTimeStamp");
		if (timestamp instanceof Number) {
			device.setFirstInclusionTimestamp(((Number) timestamp).longValue());
		}
		return device;
	}

	/** 0 if missing or not a number */
	private static int intValue(Map<String, Object> record, String name) {
		Object value = record.get(name);
		// Values are truncated to int, so a stored 3.9 reads as 3 and a large long wraps.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/**
	 * A failed access is retried once with setAccessible. A second failure is wrapped, and an
	 * exception thrown by the getter is rethrown as the cause of an IllegalStateException.
	 */
	private static Object invoke(Method method, Object target) {
		try {
			try {
				return method.invoke(target);
			} catch (IllegalAccessException e) {
				// e.g. a public getter of a class that is not public itself
				method.setAccessible(true);
				return method.invoke(target);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("cannot read " + method.getName(), e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("cannot read " + method.getName(), e.getCause());
		}
	}
}
