/*
 * Checks that a lookup by firmware version returns the first type in list order whose range holds
 * the version. A closed range includes both of its ends, and a type with only a lower bound
 * matches from that bound up. A version outside every range, or a null list, gives null.
 */
package de.eq3.cbcs.devicedescription;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;

public class DeviceTypeTest {

	@Test
	public void findsTheFirstTypeWhoseVersionRangeMatches() {
		DeviceType closed = new DeviceType("A", 1, 1, false, 0x100, 0x1FF);
		DeviceType open = new DeviceType("B", 1, 1, false, 0x150);
		List<DeviceType> both = asList(closed, open);
		assertSame(closed, DeviceType.findDeviceTypeByVersion(both, 0x100));
		assertSame(closed, DeviceType.findDeviceTypeByVersion(both, 0x1FF));
		assertSame(closed, DeviceType.findDeviceTypeByVersion(both, 0x150));
		assertSame(open, DeviceType.findDeviceTypeByVersion(asList(open, closed), 0x150));
		assertSame(open, DeviceType.findDeviceTypeByVersion(both, 0xFFFF));
		assertNull(DeviceType.findDeviceTypeByVersion(asList(closed), 0x200));
		assertNull(DeviceType.findDeviceTypeByVersion(both, 0xFF));
		assertNull(DeviceType.findDeviceTypeByVersion(null, 0x100));
	}
}
