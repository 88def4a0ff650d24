/*
 * Registers a central and asks the server to rescan the deployed firmware. It then installs the
 * firmware on the switch and checks the reported versions and update states. A button with nothing
 * newer must be refused.
 */
package de.eq3.cbcs.server.local;

import static de.eq3.cbcs.server.local.TestServer.BUTTON;
import static de.eq3.cbcs.server.local.TestServer.SWITCH;
import static de.eq3.cbcs.server.local.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J10: the firmware in conf/firmware reaches the switch; a device with nothing newer is not updated.
 */
public class FirmwareTest {

	@BeforeClass
	public static void pairDevices() throws Exception {
		TestServer.start();
		TestServer.ensurePaired("switch", "button");
	}

	@Test
	public void updatesTheSwitchToTheDeployedFirmware() throws Exception {
		try (CentralListener central = new CentralListener()) {
			call("init", central.getUrl(), "firmware");
			// Before the rescan no newer firmware is known, so the install returns false.
			assertEquals(Boolean.FALSE, call("installFirmware", SWITCH));

			// The rescan marks the switch READY_FOR_UPDATE, and the central hears of the change.
			call("refreshDeployedDeviceFirmwareList");
			central.awaitCall("firmwareUpdateStatusChanged", SWITCH);
			Map<?, ?> description = (Map<?, ?>) call("getDeviceDescription", SWITCH);
			assertEquals("2.0.0", description.get("AVAILABLE_FIRMWARE"));
			assertEquals("READY_FOR_UPDATE", description.get("FIRMWARE_UPDATE_STATE"));

			assertEquals(Boolean.TRUE, call("installFirmware", SWITCH));
			// the new version belongs to the switch's second device type: the central re-adds it
			central.awaitCall("readdedDevice", SWITCH + ":1");
			description = (Map<?, ?>) call("getDeviceDescription", SWITCH);
			assertEquals("2.0.0", description.get("FIRMWARE"));
			assertEquals("UP_TO_DATE", description.get("FIRMWARE_UPDATE_STATE"));
			assertTrue(TestServer.standIn("state").contains("firmware 0200"));

			// The button has nothing newer, so its install returns false.
			assertEquals(Boolean.FALSE, call("installFirmware", BUTTON));
			call("init", central.getUrl(), "");
		}
	}
}
