package de.eq3.cbcs.server.local;

import static de.eq3.cbcs.server.local.TestServer.BUTTON;
import static de.eq3.cbcs.server.local.TestServer.SWITCH;
import static de.eq3.cbcs.server.local.TestServer.call;
import static de.eq3.cbcs.server.local.ValuesAndEventsTest.assertFault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J6: MASTER paramsets written to and read from devices, pending for a sleeping device, SERVICE
 * data read in parts.
 */
public class ConfigurationTest {

	@BeforeClass
	public static void pairDevices() throws Exception {
		TestServer.start();
		TestServer.ensurePaired("switch", "button");
	}

	@Test
	public void writesMasterValuesToTheDeviceMemoryAndReadsThemBack() throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("POWERUP_ONDELAY_UNIT", "1M");
		values.put("POWERUP_ONDELAY_VALUE", 7);
		values.put("POWERUP_JUMPTARGET", 3);
		values.put("POWERUP_ONTIME_VALUE", 20);
		// Writes four parameters. POWERUP_ONTIME_UNIT is not written and reads back as 100MS
		// below.
		call("putParamset", SWITCH + ":1", "MASTER", values);

		Map<?, ?> master = (Map<?, ?>) call("getParamset", SWITCH + ":1", "MASTER");
		assertEquals("1M", master.get("POWERUP_ONDELAY_UNIT"));
		assertEquals(7, master.get("POWERUP_ONDELAY_VALUE"));
		assertEquals("100MS", master.get("POWERUP_ONTIME_UNIT"));
		// unit 1M (4) in bits 5-7 of byte 143, the value in byte 144, the jump target in 145, the on-time in 147
		assertTrue(TestServer.standIn("state").contains("1/1{143=-128, 144=7, 145=3, 147=20}"));

		// Fault -5 for an unknown name, -7 for a value the parameter cannot take. 256 does not fit
		// the jump target's byte, and NO_SUCH_UNIT is not one of the units.
		assertFault(-5, "putParamset", SWITCH + ":1", "MASTER", single("NO_SUCH_PARAMETER", 1));
		assertFault(-7, "putParamset", SWITCH + ":1", "MASTER", single("POWERUP_JUMPTARGET", 256));
		assertFault(-7, "putParamset", SWITCH + ":1", "MASTER", single("POWERUP_ONDELAY_UNIT", "NO_SUCH_UNIT"));
	}

	@Test
	public void keepsConfigurationPendingUntilTheSleepingButtonTransmits() throws Exception {
		// For the sleeping button putParamset ends in fault -1, yet the value is kept.
		// CONFIG_PENDING is set, one service message appears, and reading MASTER already returns
		// 1.5.
		assertFault(-1, "putParamset", BUTTON + ":1", "MASTER", single("LONG_PRESS_TIME", 1.5));
		assertEquals(Boolean.TRUE, ((Map<?, ?>) call("getParamset", BUTTON + ":0", "VALUES")).get("CONFIG_PENDING"));
		assertEquals(1, ((Object[]) call("getServiceMessages")).length);
		assertEquals(1.5, ((Map<?, ?>) call("getParamset", BUTTON + ":1", "MASTER")).get("LONG_PRESS_TIME"));

		// A short press makes the button transmit, which lets the pending configuration go out.
		TestServer.standIn("short button 1");
		TestServer.waitFor(() -> Boolean.FALSE.equals(((Map<?, ?>) call("getParamset", BUTTON + ":0", "VALUES")).get("CONFIG_PENDING")),
				"the configuration written when the button transmitted");
		// 1.5 is written as the byte value 15 at address 21, and the service message goes away.
		assertTrue(TestServer.standIn("state").contains("1/1{21=15}"));
		assertEquals(0, ((Object[]) call("getServiceMessages")).length);
	}

	@Test
	public void readsTheServiceDataOfEveryListFromTheDevice() throws Exception {
		Map<?, ?> service = (Map<?, ?>) call("getParamset", SWITCH, "SERVICE");
		// Three SERVICE values come back for the device address itself, with no channel suffix.
		assertEquals(3, service.size());
		assertEquals(0, service.get("ARR_TIMEOUT"));
		assertEquals(Boolean.FALSE, service.get("ENABLE_ROUTING"));
	}

	/**
	 * A mutable one-entry map to pass to putParamset.
	 */
	private static Map<String, Object> single(String name, Object value) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(name, value);
		return values;
	}
}
