/*
 * Round-trips a device through its stored record. The record is made from a device with
 * non-default settings. Rebuilding yields null while the type map lacks the device's type. Once a
 * type list holds the type, the rebuilt device gives the same record apart from the access point
 * ID.
 */
package de.eq3.cbcs.server.core.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationHandlerTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A device is stored as the record of its @Property getters and rebuilt from it and its device
 * type; a device of an unknown type is not rebuilt.
 */
public class DeviceRecordUtilTest {

	@Test
	public void rebuildsTheDeviceFromItsRecordAndDeviceType() {
		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint("AP", new byte[3], "1");
		ShareableHMIPDevice device = HMIPApplicationHandlerTest.createDevice(accessPoint, "RS-CONTACT", "00000A", (byte) 2);
		// Sets the access point so the record carries its ID, which is checked just below.
		device.setAccessPoint(accessPoint);
		// Non-default values, so the round trip compares more than just defaults.
		device.setInclusionState(InclusionState.TO_BE_EXCLUDED);
		device.setDeviceConfigPending(true);
		device.setAvailableFirmwareVersion(0x0102);
		device.setUpdateState(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
		device.setSecurityCounter(7);
		Map<String, Object> record = DeviceRecordUtil.createRecord(device);
		assertEquals("AP", record.get("accessPointId"));

		Map<DeviceTypeMapKey, ShareableDeviceTypeList> types = new HashMap<DeviceTypeMapKey, ShareableDeviceTypeList>();
		// An empty type map offers no device type to rebuild with, so null comes back.
		assertNull(DeviceRecordUtil.createDevice(record, types));
		ShareableDeviceTypeList list = new ShareableDeviceTypeList();
		// Another type placed first in the same list, so the rebuild must pick the device's own
		// type rather than the first entry.
		list.add(new DeviceType("OLD", 0x0103, 1, false, 0, 0x00FF));
		list.add(device.getDeviceType());
		types.put(new DeviceTypeMapKey(device.getDeviceType()), list);
		ShareableHMIPDevice rebuilt = DeviceRecordUtil.createDevice(record, types);

		assertEquals(device.getDeviceType(), rebuilt.getDeviceType());
		// The rebuilt RS-CONTACT device has two channels.
		assertEquals(2, rebuilt.getChannelList().size());
		// the access point is attached when it connects, not from the record
		assertEquals(withoutAccessPoint(record), withoutAccessPoint(DeviceRecordUtil.createRecord(rebuilt)));
	}

	/**
	 * Removes the key from a copy so the record being compared stays unchanged.
	 */
	private static Map<String, Object> withoutAccessPoint(Map<String, Object> record) {
		Map<String, Object> copy = new HashMap<String, Object>(record);
		copy.remove("accessPointId");
		return copy;
	}
}
