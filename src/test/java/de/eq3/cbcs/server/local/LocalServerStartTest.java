/*
 * Integration tests for the freshly started server: its version and its single access point, an
 * empty device list in the new data folder, central registration and removal as seen in the
 * handlers file, and the fault for an unknown method. The tests share one server process started
 * by TestServer.
 */
package de.eq3.cbcs.server.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J1: the server starts the README's way (LocalServer.main with the properties file), opens the
 * stand-in coprocessor over the serial port and answers the legacy API on port 2010.
 */
public class LocalServerStartTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void answersTheFirstApiCallsWithTheStandInsAccessPoint() throws Exception {
		assertEquals("1.0.8", TestServer.call("getVersion"));

		Object[] interfaces = (Object[]) TestServer.call("listBidcosInterfaces");
		Map<?, ?> accessPoint = (Map<?, ?>) interfaces[0];
		assertEquals("3014F711A0000000000000FF", accessPoint.get("ADDRESS"));
		assertEquals(Boolean.TRUE, accessPoint.get("CONNECTED"));
		assertEquals("2.4.1", accessPoint.get("FIRMWARE_VERSION"));

		// The device list was taken right after the start on an empty data folder, before any test
		// class paired a device, so test order does not affect it.
		assertEquals(0, TestServer.getDevicesAtStart().length);
	}

	@Test
	public void registersAndUnregistersACentralInTheHandlersFile() throws Exception {
		// Init with a URL and a non-empty id registers the central; the file is polled rather than
		// read once because it may not yet exist or hold the entry when init returns.
		TestServer.call("init", "http://127.0.0.1:9876", "start-test");
		TestServer.waitFor(() -> handlersFile().exists() && read(handlersFile()).contains("start-test"), "the central in the handlers file");
		assertTrue(read(handlersFile()).contains("http://127.0.0.1:9876"));

		// The same URL with an empty id removes the registration.
		TestServer.call("init", "http://127.0.0.1:9876", "");
		TestServer.waitFor(() -> !read(handlersFile()).contains("start-test"), "the central removed from the handlers file");
	}

	@Test
	public void answersAnUnknownMethodWithAFault() throws Exception {
		try {
			TestServer.call("noSuchMethod");
			fail("fault expected");
		} catch (XmlRpcException e) {
			// An unknown method name comes back as fault code -1, not as a transport error.
			assertEquals(-1, e.code);
		}
	}

	private static File handlersFile() {
		return TestServer.getHandlersFile();
	}

	private static String read(File file) throws Exception {
		// Reads the whole file as UTF-8 on each call, so each poll sees the latest content.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
