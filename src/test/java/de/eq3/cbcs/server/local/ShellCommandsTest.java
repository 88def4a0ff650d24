/*
 * Integration tests that type backend commands into the server's event bus command shell and match
 * the notifications it prints to its log. Each command carries its own request id, and the log is
 * searched for a line holding that id with the expected values or notification type. The tests
 * cover the access point and coprocessor queries, unknown commands and access points, and
 * restoring and cloning channel configuration.
 */
package de.eq3.cbcs.server.local;

import static de.eq3.cbcs.server.local.TestServer.BUTTON;
import static de.eq3.cbcs.server.local.TestServer.SWITCH;
import static de.eq3.cbcs.server.local.TestServer.awaitOutput;
import static de.eq3.cbcs.server.local.TestServer.call;
import static de.eq3.cbcs.server.local.TestServer.shell;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J13: backend commands typed into the event bus command shell, answered by the notifications it
 * prints.
 */
public class ShellCommandsTest {

	/**
	 * A JSON field with no leading comma, so callers prepend one when appending it to a command.
	 */
	private static final String AP = "\"accesspoint.id\":\"3014F711A0000000000000FF\"";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		TestServer.ensurePaired("switch", "button");
	}

	/**
	 * fields must be empty or begin with a comma; command("x", 1, "") types backend.command.hmip
	 * {"command.type":"x","caller.id":"shell","request.id":1}.
	 */
	private static void command(String type, int requestID, String fields) throws Exception {
		shell("backend.command.hmip {\"command.type\":\"" + type + "\",\"caller.id\":\"shell\",\"request.id\":" + requestID + fields + "}");
	}

	@Test
	public void answersTheCoprocessorCommandsFromTheCoprocessor() throws Exception {
		command("common.accesspoints.list", 1, "");
		// The log is searched for one line holding all the given texts; the request id ties that
		// line to this command.
		awaitOutput("notification:", "\"request.id\":1", "3014F711A0000000000000FF", "MODE_OFF");
		command("accesspoint.coprocessor.dutycylce", 2, "," + AP);
		awaitOutput("notification:", "\"request.id\":2", "\"accesspoint.dutycycle\":");
		command("accesspoint.coprocessor.defaultIp", 3, "," + AP);
		awaitOutput("notification:", "\"request.id\":3", "192.168.0.10");
		command("accesspoint.coprocessor.linkpartner.set", 4, "," + AP);
		awaitOutput("notification:", "\"request.id\":4", "\"notification.type\":0");
		command("accesspoint.coprocessor.reset", 5, "," + AP);
		awaitOutput("notification:", "\"request.id\":5", "\"notification.type\":0");
		// An unknown command type is answered with notification type -1.
		command("no.such.command", 6, "");
		awaitOutput("notification:", "\"request.id\":6", "\"notification.type\":-1");
		// An unknown access point id is answered with notification type 4.
		command("accesspoint.devices.list", 7, ",\"accesspoint.id\":\"NO_SUCH_AP\"");
		awaitOutput("notification:", "\"request.id\":7", "\"notification.type\":4");
	}

	@Test
	public void restoresAndClonesChannelConfiguration() throws Exception {
		call("putParamset", SWITCH + ":1", "MASTER", Collections.singletonMap("POWERUP_JUMPTARGET", 4));
		command("device.config.restore", 10, "," + AP + ",\"device.id\":\"" + SWITCH + "\",\"device.channel\":1");
		awaitOutput("notification:", "\"request.id\":10", "\"notification.type\":0");

		// the button sleeps: its channel 1 configuration is pending, and so is the copy to channel 2
		ValuesAndEventsTest.assertFault(-1, "putParamset", BUTTON + ":1", "MASTER", Collections.singletonMap("DBL_PRESS_TIME", 0.5));
		command("device.config.clone", 11, "," + AP + ",\"device.id\":\"" + BUTTON + "\",\"device.channel\":1,"
				+ "\"link.partner\":{\"device.id\":\"" + BUTTON + "\",\"device.channel\":2}");
		// The clone reports type 17, and the copied value already shows on channel 2 below.
		awaitOutput("notification:", "\"request.id\":11", "\"notification.type\":17");
		assertEquals(0.5, ((Map<?, ?>) call("getParamset", BUTTON + ":2", "MASTER")).get("DBL_PRESS_TIME"));
	}
}
