/*
 * Checks that device pairings, MASTER values, links, link names and registered centrals survive a
 * restart of the server. A recording central listener watches what the server reports. It also
 * checks how deleteDevice treats a silenced switch and a sleeping button. The first test leaves a
 * button change pending across the restart, and each test unregisters its central at the end.
 */
package de.eq3.cbcs.server.local;

import static de.eq3.cbcs.server.local.TestServer.BUTTON;
import static de.eq3.cbcs.server.local.TestServer.SWITCH;
import static de.eq3.cbcs.server.local.TestServer.call;
import static de.eq3.cbcs.server.local.ValuesAndEventsTest.assertFault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J9 and J12: deleting devices, and what survives a restart of the server.
 */
public class DeleteAndRestartTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void keepsDevicesConfigurationLinksAndCentralsAcrossARestart() throws Exception {
		TestServer.ensurePaired("switch", "button");
		// 5 is the value expected back after the restart.
		call("putParamset", SWITCH + ":1", "MASTER", Collections.singletonMap("POWERUP_JUMPTARGET", 5));
		// A link to an outside peer ID. Together with the button link, it gives the switch two
		// links after the restart.
		call("addLink", SWITCH + ":1", "3014F711A0000000000000FF:0", "", "");
		call("setLinkInfo", BUTTON + ":1", SWITCH + ":1", "hall", "light");
		// Fault -1 because the button is asleep; the link write stays pending until the button
		// transmits below.
		assertFault(-1, "addLink", BUTTON + ":1", SWITCH + ":1", "", "");
		TestServer.standIn("short button 1");
		TestServer.waitFor(() -> Boolean.FALSE.equals(((Map<?, ?>) call("getParamset", BUTTON + ":0", "VALUES")).get("CONFIG_PENDING")),
				"the link written to the button");
		assertFault(-1, "putParamset", BUTTON + ":1", "MASTER", Collections.singletonMap("LONG_PRESS_TIME", 2.0));
		try (CentralListener central = new CentralListener()) {
			// Registers the central under the ID "restart", which is what the handlers file check
			// looks for.
			call("init", central.getUrl(), "restart");
			Object[] devices = (Object[]) call("listDevices");
			// init registers the central asynchronously; it must be in the handlers file before the stop
			TestServer.waitFor(() -> TestServer.getHandlersFile().exists() && new String(Files.readAllBytes(TestServer.getHandlersFile().toPath()), "UTF-8")
					.contains("restart\t"), "the central saved to the handlers file");

			TestServer.restart();

			// The same device count, value, links and link name after the restart show that they
			// were stored.
			assertEquals(devices.length, ((Object[]) call("listDevices")).length);
			assertEquals(5, ((Map<?, ?>) call("getParamset", SWITCH + ":1", "MASTER")).get("POWERUP_JUMPTARGET"));
			assertEquals(2, ((Object[]) call("getLinks", SWITCH + ":1", 0)).length);
			assertEquals("hall", ((Map<?, ?>) ((Object[]) call("getLinks", BUTTON + ":1", 0))[0]).get("NAME"));
			// the configuration still pending for the sleeping button goes out when it next transmits
			assertEquals(Boolean.TRUE, ((Map<?, ?>) call("getParamset", BUTTON + ":0", "VALUES")).get("CONFIG_PENDING"));
			TestServer.standIn("short button 1");
			TestServer.waitFor(() -> TestServer.standIn("state").contains("21=20"), "the pending configuration written");
			TestServer.waitFor(() -> Boolean.FALSE.equals(((Map<?, ?>) call("getParamset", BUTTON + ":0", "VALUES")).get("CONFIG_PENDING")),
					"nothing pending");
			// The central registered before the restart still receives events after it.
			call("setValue", SWITCH + ":1", "STATE", Boolean.TRUE);
			central.awaitCall("event", SWITCH + ":1", "STATE");

			// Pairing the already known switch again in install mode reports it to the central as
			// readded.
			call("setInstallMode", Boolean.TRUE, 60);
			TestServer.standIn("pair switch");
			central.awaitCall("readdedDevice", SWITCH);
			// registered before the restart, unregistered after it
			call("init", central.getUrl(), "");
			TestServer.waitFor(() -> !new String(Files.readAllBytes(TestServer.getHandlersFile().toPath()), "UTF-8").contains("restart\t"),
					"the central removed from the handlers file");
		}
	}

	@Test
	public void deletesDevicesForcedWhenUnreachableAndSleepingOnesWhenTheyTransmit() throws Exception {
		TestServer.ensurePaired("switch", "button");
		try (CentralListener central = new CentralListener()) {
			call("init", central.getUrl(), "delete");
			// With the switch silenced, flag 0 fails with -1 and the switch stays. Flag 2 removes
			// it anyway, and the central is told of its channels.
			TestServer.standIn("silence switch");
			assertFault(-1, "deleteDevice", SWITCH, 0);
			assertTrue(TestServer.isKnown(SWITCH));
			call("deleteDevice", SWITCH, 2);
			central.awaitCall("deleteDevices", SWITCH + ":1");
			assertFalse(TestServer.isKnown(SWITCH));
			// Brings the switch back so later tests can reach it.
			TestServer.standIn("wake switch");

			assertFault(-1, "deleteDevice", BUTTON, 0);
			assertTrue(TestServer.isKnown(BUTTON));
			TestServer.standIn("short button 1");
			central.awaitCall("deleteDevices", BUTTON + ":2");
			assertFalse(TestServer.isKnown(BUTTON));
			assertTrue(Arrays.asList(TestServer.standIn("state").split("\n")).stream()
					.anyMatch(line -> line.startsWith("button") && line.contains("address -")));
			// Unregisters the central, as an empty ID does after the restart above.
			call("init", central.getUrl(), "");
		}
	}
}
