/*
 * Integration tests for values and events against one central registered for the whole class:
 * setting and reading the switch with its faults, contact reports and button presses delivered as
 * events, ping and duty cycle reports, and a setValue that fails after retries when the switch
 * stays silent. Devices act through lines sent to the coprocessor's control port, and delivery is
 * checked with the CentralListener's awaitCall.
 */
package de.eq3.cbcs.server.local;

import static de.eq3.cbcs.server.local.TestServer.BUTTON;
import static de.eq3.cbcs.server.local.TestServer.CONTACT;
import static de.eq3.cbcs.server.local.TestServer.SWITCH;
import static de.eq3.cbcs.server.local.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J5, J8, J11: values of the switch, status events and button presses to a registered central,
 * ping, duty cycle and service messages.
 */
public class ValuesAndEventsTest {

	/**
	 * Registered once before the tests and unregistered after them, so every test sees its events
	 * on the same listener.
	 */
	private static CentralListener central;

	@BeforeClass
	public static void pairDevicesAndRegisterACentral() throws Exception {
		TestServer.start();
		TestServer.ensurePaired("switch", "button", "contact");
		central = new CentralListener();
		call("init", central.getUrl(), "values");
	}

	@AfterClass
	public static void unregister() throws Exception {
		call("init", central.getUrl(), "");
		central.close();
	}

	@Test
	public void switchesTheActuatorAndReadsItBack() throws Exception {
		call("setValue", SWITCH + ":1", "STATE", Boolean.TRUE);
		assertEquals(Boolean.TRUE, call("getValue", SWITCH + ":1", "STATE"));
		assertEquals(Boolean.TRUE, ((Map<?, ?>) call("getParamset", SWITCH + ":1", "VALUES")).get("STATE"));
		// The switch's own state in the coprocessor must show the change, not just the server's
		// cached value.
		assertTrue(TestServer.standIn("state").contains("1:01"));
		central.awaitCall("event", SWITCH + ":1", "STATE", "<boolean>1</boolean>");

		call("setValue", SWITCH + ":1", "STATE", Boolean.FALSE);
		assertEquals(Boolean.FALSE, call("getValue", SWITCH + ":1", "STATE"));
		// CONFIG_PENDING stays false on channel 0 because the awake switch takes each change at
		// once.
		assertEquals(Boolean.FALSE, ((Map<?, ?>) call("getParamset", SWITCH + ":0", "VALUES")).get("CONFIG_PENDING"));

		// An integer for a BOOL value gives -7, while an unknown value name gives -5 for set and
		// get.
		assertFault(-7, "setValue", SWITCH + ":1", "STATE", 5);
		assertFault(-5, "setValue", SWITCH + ":1", "NO_SUCH_VALUE", Boolean.TRUE);
		assertFault(-5, "getValue", SWITCH + ":1", "NO_SUCH_VALUE");
	}

	@Test
	public void sendsTheDevicesOwnReportsAndButtonPressesToTheCentral() throws Exception {
		TestServer.standIn("set contact 1 1");
		// A changed contact input must reach the central as an OPEN STATE event.
		central.awaitCall("event", CONTACT + ":1", "STATE", "OPEN");
		// two values of one report go out as one multicall
		TestServer.standIn("report contact");
		central.awaitCall("system.multicall", CONTACT + ":0", "LOW_BAT", "OPERATING_VOLTAGE", "<double>2.9</double>");
		TestServer.standIn("short button 2");
		central.awaitCall("event", BUTTON + ":2", "PRESS_SHORT");
		TestServer.standIn("long button 2");
		central.awaitCall("event", BUTTON + ":2", "PRESS_LONG");
	}

	@Test
	public void answersPingWithPongAndPassesDutyCycleReports() throws Exception {
		// Ping with the interface id returns true and answers with a PONG event under the CENTRAL
		// address.
		assertEquals(Boolean.TRUE, call("ping", "values"));
		central.awaitCall("event", "CENTRAL", "PONG");
		TestServer.standIn("dutycycle");
		central.awaitCall("event", "3014F711A0000000000000FF", "DUTY_CYCLE");
		assertEquals(0, ((Object[]) call("getServiceMessages")).length);
	}

	@Test
	public void failsASetValueAfterTheRetriesWhenTheDeviceDoesNotAnswer() throws Exception {
		TestServer.standIn("silence switch");
		long start = System.currentTimeMillis();
		try {
			// The silent switch never answers, so the call fails with -1 only after all tries: one
			// try plus four retries of 2 s is about 10 s, checked between 9 and 15 s.
			assertFault(-1, "setValue", SWITCH + ":1", "STATE", Boolean.TRUE);
			long elapsed = System.currentTimeMillis() - start;
			assertTrue("one try and four retries of 2 s: " + elapsed, elapsed >= 9000 && elapsed < 15000);
		} finally {
			// The switch is woken in finally so later tests can reach it even if the timing check
			// fails.
			TestServer.standIn("wake switch");
		}
		// A plain setValue after waking shows the switch answers again.
		call("setValue", SWITCH + ":1", "STATE", Boolean.TRUE);
	}

	/**
	 * Package-private so LinksTest and ShellCommandsTest reuse it.
	 */
	static void assertFault(int code, String method, Object... params) throws Exception {
		try {
			call(method, params);
			fail(method + " should fail");
		} catch (XmlRpcException e) {
			assertEquals(code, e.code);
		}
	}
}
