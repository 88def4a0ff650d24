/*
 * Integration tests for pairing and describing devices: pairing through the key server in install
 * mode, pairing only a whitelisted device with its own key while the key server is down, device,
 * channel and paramset descriptions with their faults, and the newDevices call that a newly
 * registered central gets. Pairing is driven by lines sent to the coprocessor's control port, and
 * results are read back through listDevices or calls to a CentralListener.
 */
package de.eq3.cbcs.server.local;

import static de.eq3.cbcs.server.local.TestServer.BUTTON;
import static de.eq3.cbcs.server.local.TestServer.CONTACT;
import static de.eq3.cbcs.server.local.TestServer.SWITCH;
import static de.eq3.cbcs.server.local.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J2-J4: pairing the stand-in devices, describing them, telling registered centrals.
 */
public class PairingTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void pairsTheSwitchThroughTheKeyServerAndTellsTheCentral() throws Exception {
		try (CentralListener central = new CentralListener()) {
			call("init", central.getUrl(), "pairing");
			call("setInstallMode", Boolean.TRUE, 60);
			TestServer.waitFor(() -> (Integer) call("getInstallMode") > 0, "install mode on");
			// 60 s were asked for, yet the reported remainder must not exceed 30, so the server
			// caps the install mode time.
			assertTrue((Integer) call("getInstallMode") <= 30);

			TestServer.standIn("pair switch");
			// The central is told of both channels of the new switch in one newDevices call.
			central.awaitCall("newDevices", SWITCH + ":1", SWITCH + ":0");
			assertTrue(TestServer.isKnown(SWITCH));
			call("setInstallMode", Boolean.FALSE, 0);
			TestServer.waitFor(() -> (Integer) call("getInstallMode") == 0, "install mode off");
			call("init", central.getUrl(), "");
		}
	}

	@Test
	public void pairsOnlyTheWhitelistedDeviceWithItsOwnKeyWithoutTheKeyServer() throws Exception {
		// With the key server stopped only a whitelist entry that carries the device's key can
		// pair; the finally block starts it again for later tests.
		TestServer.stopKeyServer();
		try {
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put("ADDRESS", BUTTON);
			// The key is the first 16 bytes of SHA-256 over "dev:" plus the address, written as
			// hex, the same key KeyServerStandIn derives for a joining device.
			entry.put("KEY", hex(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(("dev:" + BUTTON).getBytes("UTF-8")), 16)));
			entry.put("KEY_MODE", 1);
			call("setInstallModeWithWhitelist", Boolean.TRUE, 60, new Object[] { entry });
			TestServer.waitFor(() -> (Integer) call("getInstallMode") > 0, "install mode on");
			TestServer.standIn("pair contact");
			// The contact asks first but is not on the whitelist, so only the button may become
			// known.
			TestServer.standIn("pair button");
			TestServer.waitFor(() -> TestServer.isKnown(BUTTON), "the whitelisted button paired");
			assertFalse(TestServer.isKnown(CONTACT));

			call("setInstallMode", Boolean.FALSE, 0);
			TestServer.waitFor(() -> (Integer) call("getInstallMode") == 0, "install mode off");
			// With install mode off a pairing request is ignored; nothing signals its absence, so
			// the check follows a fixed pause.
			TestServer.standIn("pair contact");
			Thread.sleep(1500);
			assertFalse(TestServer.isKnown(CONTACT));
		} finally {
			TestServer.startKeyServer();
		}
	}

	@Test
	public void describesDevicesChannelsAndParamsets() throws Exception {
		// JUnit 4 does not fix test order, so each test that needs the switch pairs it if the
		// server does not know it yet.
		TestServer.ensurePaired("switch");
		Map<?, ?> device = (Map<?, ?>) call("getDeviceDescription", SWITCH);
		assertEquals("RS-SWITCH", device.get("TYPE"));
		assertEquals(Arrays.asList(SWITCH + ":0", SWITCH + ":1"), Arrays.asList((Object[]) device.get("CHILDREN")));
		Map<?, ?> channel = (Map<?, ?>) call("getDeviceDescription", SWITCH + ":1");
		assertEquals("SWITCH_VIRTUAL_RECEIVER", channel.get("TYPE"));
		assertEquals(SWITCH, channel.get("PARENT"));
		assertEquals(Arrays.asList("MASTER", "VALUES", "LINK"), Arrays.asList((Object[]) channel.get("PARAMSETS")));

		Map<?, ?> state = (Map<?, ?>) ((Map<?, ?>) call("getParamsetDescription", SWITCH + ":1", "VALUES")).get("STATE");
		assertEquals("BOOL", state.get("TYPE"));
		assertEquals(7, state.get("OPERATIONS"));
		Map<?, ?> master = (Map<?, ?>) call("getParamsetDescription", SWITCH + ":1", "MASTER");
		Map<?, ?> unit = (Map<?, ?>) master.get("POWERUP_ONDELAY_UNIT");
		assertEquals("100MS", unit.get("DEFAULT"));
		assertEquals(8, ((Object[]) unit.get("VALUE_LIST")).length);
		assertEquals("SWITCH_VIRTUAL_RECEIVER_MASTER", call("getParamsetId", SWITCH + ":1", "MASTER"));

		// An unknown address gives -2 and an unknown paramset on a known channel gives -3.
		assertFault(-2, "getDeviceDescription", "3014F711A00000000000FFFF");
		assertFault(-3, "getParamsetDescription", SWITCH + ":1", "NO_SUCH_PARAMSET");
	}

	@Test
	public void registeringACentralSendsItTheDevicesItDoesNotKnow() throws Exception {
		TestServer.ensurePaired("switch");
		try (CentralListener central = new CentralListener()) {
			call("init", central.getUrl(), "late-central");
			// On registration the server first asks the central for its devices, then sends
			// newDevices for the switch.
			central.awaitCall("listDevices", "late-central");
			central.awaitCall("newDevices", "late-central", SWITCH + ":1");
			call("init", central.getUrl(), "");
		}
	}

	/**
	 * Same as ValuesAndEventsTest.assertFault: fail throws an AssertionError, which the catch does
	 * not take, so a call that succeeds fails the test.
	 */
	private static void assertFault(int code, String method, Object... params) throws Exception {
		try {
			call(method, params);
			fail(method + " should fail");
		} catch (XmlRpcException e) {
			assertEquals(code, e.code);
		}
	}

	/**
	 * Each byte becomes two upper-case hex digits; %X treats a byte as unsigned, so -22 becomes
	 * "EA".
	 */
	private static String hex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(String.format("%02X", b));
		}
		return builder.toString();
	}
}
