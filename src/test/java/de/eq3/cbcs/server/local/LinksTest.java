/*
 * Integration tests that link the button's channel 1 to the switch's channel 1 on the running
 * server and then remove the link, and that write a link paramset for the switch's link to the
 * access point's channel 0. The button sleeps, so link changes fault at once and are only
 * delivered when the button next transmits. Each such change is therefore followed by a simulated
 * press and a poll of the coprocessor's state.
 */
package de.eq3.cbcs.server.local;

import static de.eq3.cbcs.server.local.TestServer.BUTTON;
import static de.eq3.cbcs.server.local.TestServer.SWITCH;
import static de.eq3.cbcs.server.local.TestServer.call;
import static de.eq3.cbcs.server.local.ValuesAndEventsTest.assertFault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J7: links between the push button and the switch, link paramsets, the central link.
 */
public class LinksTest {

	private static final String SENDER = BUTTON + ":1";
	private static final String RECEIVER = SWITCH + ":1";

	@BeforeClass
	public static void pairDevices() throws Exception {
		TestServer.start();
		TestServer.ensurePaired("switch", "button");
	}

	@Test
	public void linksTheButtonToTheSwitchUntilTheLinkIsRemoved() throws Exception {
		try (CentralListener central = new CentralListener()) {
			call("init", central.getUrl(), "links");
			// The button stores the link under the switch's RF address as six upper-case hex
			// digits, so an RF_ADDRESS of 161 yields "1->0000A1:1"; the same text is later checked
			// for absence once the link is removed.
			String linkOnButton = String.format("1->%06X:1", ((Map<?, ?>) call("getDeviceDescription", SWITCH)).get("RF_ADDRESS"));
			// the button sleeps: the link reaches it when it next transmits
			assertFault(-1, "addLink", SENDER, RECEIVER, "name", "description");
			// This press wakes the button so the pending link reaches it; the poll below ends once
			// the coprocessor's state lists the link.
			TestServer.standIn("short button 1");
			TestServer.waitFor(() -> TestServer.standIn("state").contains(linkOnButton), "the link on the button");
			// With flags 0 each entry carries at least RECEIVER, which is the only field read
			// here.
			Object[] links = (Object[]) call("getLinks", SENDER, 0);
			assertEquals(1, links.length);
			assertEquals(RECEIVER, ((Map<?, ?>) links[0]).get("RECEIVER"));

			// A second press now travels over the link, so the switch channel reports a STATE
			// event to the registered central.
			TestServer.standIn("short button 1");
			central.awaitCall("event", RECEIVER, "STATE");

			call("setLinkInfo", SENDER, RECEIVER, "hall", "light");
			assertEquals("hall", ((Map<?, ?>) call("getLinkInfo", SENDER, RECEIVER)).get("NAME"));
			// With flags 0x1E the entry also carries NAME, RECEIVER_PARAMSET and both
			// descriptions, which the asserts below read.
			Map<?, ?> link = (Map<?, ?>) ((Object[]) call("getLinks", SENDER, 0x1E))[0];
			assertEquals("hall", link.get("NAME"));
			// 31 fills all five bits of the on-time factor field; the test below shows the same
			// field in byte 7.
			assertEquals(31, ((Map<?, ?>) link.get("RECEIVER_PARAMSET")).get("SHORT_ON_TIME_FACTOR"));
			assertEquals("RS-BUTTON", ((Map<?, ?>) link.get("SENDER_DESCRIPTION")).get("PARENT_TYPE"));
			assertEquals("SWITCH_VIRTUAL_RECEIVER", ((Map<?, ?>) link.get("RECEIVER_DESCRIPTION")).get("TYPE"));

			// Removal faults like the add did and stays pending until the button's next press, so
			// the link list is polled until it is empty.
			assertFault(-1, "removeLink", SENDER, RECEIVER);
			TestServer.standIn("short button 1");
			TestServer.waitFor(() -> ((Object[]) call("getLinks", SENDER, 0)).length == 0, "the link removed");
			assertFalse(TestServer.standIn("state").contains(linkOnButton));
			// An empty interface id unregisters the central again.
			call("init", central.getUrl(), "");
		}
	}

	@Test
	public void writesALinkParamsetToTheReceiverAndTheCentralLinkOnce() throws Exception {
		TestServer.standIn("short button 2");
		// The address ending in FF is the access point, so this links the switch channel with the
		// central's channel 0.
		call("addLink", SWITCH + ":1", "3014F711A0000000000000FF:0", "", "");
		Map<?, ?> defaults = (Map<?, ?>) call("getParamset", RECEIVER, "3014F711A0000000000000FF:0");
		assertEquals("ABSOLUTE", defaults.get("SHORT_ON_TIME_MODE"));

		call("putParamset", RECEIVER, "3014F711A0000000000000FF:0", Collections.singletonMap("SHORT_ON_TIME_FACTOR", 10));
		assertEquals(10, ((Map<?, ?>) call("getParamset", RECEIVER, "3014F711A0000000000000FF:0")).get("SHORT_ON_TIME_FACTOR"));
		// factor 10 in bits 0-4 of byte 7, merged with the default time base 7 in bits 5-7: 0xEA
		assertTrue(TestServer.standIn("state").contains("7=-22"));
		// An unknown parameter name gives fault -5 and writes nothing.
		assertFault(-5, "putParamset", RECEIVER, "3014F711A0000000000000FF:0", Collections.singletonMap("NO_SUCH_PARAMETER", 1));

		// the channel is linked to the central already: nothing to wait for
		assertEquals(Boolean.TRUE, call("reportValueUsage", RECEIVER, "STATE", 1));
		// Exactly one link from the access point must exist, so the addLink above did not add a
		// second central link.
		assertEquals(1, java.util.Arrays.stream((Object[]) call("getLinks", RECEIVER, 0))
				.filter(link -> ((Map<?, ?>) link).get("SENDER").toString().startsWith("3014F711A0000000000000FF")).count());
	}
}
