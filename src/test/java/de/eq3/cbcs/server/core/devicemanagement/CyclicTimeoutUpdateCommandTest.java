/*
 * Runs the cyclic timeout update for two devices held in the shared device map, then checks which
 * device got an interval and which channel counts.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.server.core.framehandling.HMIPApplicationHandlerTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.VertxFactory;

/**
 * The cyclic timeout follows channel 0's cyclic info parameters, for devices that send cyclic info
 * messages only.
 */
public class CyclicTimeoutUpdateCommandTest {

	@Test
	public void setsTheTimeoutOfCyclicDevicesOnly() {
		Vertx vertx = VertxFactory.newVertx();
		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint("AP", new byte[] { 0, 0, 1 }, "1.0.0");
		// The contact is created with listener mode 0x02 and is expected to get an interval; the
		// button, with mode 0x00, is expected to keep 0.
		ShareableHMIPDevice contact = HMIPApplicationHandlerTest.createDevice(accessPoint, "RS-CONTACT", "000002", (byte) 0x02);
		ShareableHMIPDevice button = HMIPApplicationHandlerTest.createDevice(accessPoint, "RS-BUTTON", "000003", (byte) 0x00);
		// The command gets only the Vertx instance and a device ID, so both devices are put in
		// this shared map before it runs.
		Map<String, ShareableHMIPDevice> devices = vertx.sharedData().getMap("devicemanagement.hmip.devices");
		devices.put(contact.getID(), contact);
		devices.put(button.getID(), button);
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("CYCLIC_INFO_MSG_DIS", 1);
		values.put("CYCLIC_INFO_MSG_DIS_UNCHANGED", 2);
		values.put("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD", 3);

		new CyclicTimeoutUpdateCommand(vertx, contact.getID(), 0, values).executeCommand();
		new CyclicTimeoutUpdateCommand(vertx, button.getID(), 0, values).executeCommand();
		// The same values sent for channel 1 must not change the result, so only channel 0's
		// update takes effect.
		new CyclicTimeoutUpdateCommand(vertx, contact.getID(), 1, new HashMap<String, Object>(values)).executeCommand();

		// Each parameter counts as one more than its value: (1+1) * (2+1) * (3+1) * 184000 =
		// 4,416,000.
		assertEquals(2 * 3 * 4 * 184000L, contact.getCyclicTimeoutInterval());
		assertEquals(0L, button.getCyclicTimeoutInterval());
	}
}
