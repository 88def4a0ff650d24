/*
 * Sends inclusion requests to the network management handler, varying the install mode, the
 * whitelist, the device type and the firmware version. Each outcome is judged by the notification
 * types posted on the event bus and by whether a transaction gets queued on the access point.
 * Before each test, a single device type is registered in the shared type map.
 */
package de.eq3.cbcs.server.core.framehandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.protocol.hmip.FrameContentType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.NetworkManagementMessageType;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.VertxFactory;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * Which inclusion requests are refused: install mode off, a device missing from the whitelist, an
 * unknown device type or a firmware outside the type's versions.
 */
public class HMIPNetworkManagementHandlerTest {

	/**
	 * A twelve-byte device ID whose hex form is the whitelist entry added later in the test.
	 */
	private static final byte[] DEVICE_ID = { 0x30, 0x14, (byte) 0xF7, 0x11, (byte) 0xA0, 0, 0, 0, 0, 0, 0, (byte) 0xA1 };

	private final Vertx vertx = VertxFactory.newVertx();
	/**
	 * Notification type codes in arrival order, written from the event bus thread.
	 */
	private final List<Integer> notifications = new CopyOnWriteArrayList<Integer>();
	private ShareableHMIPAccessPoint accessPoint;

	@Before
	public void setUp() {
		accessPoint = new ShareableHMIPAccessPoint("AP", new byte[] { 1, 0, 0 }, "1.0.0");
		ShareableDeviceTypeList types = new ShareableDeviceTypeList();
		// The only known type, under key (0x0101, 1). The requests below send type 0x0101 and 1 to
		// match it. Firmware 0x0100 is accepted and 0x0200 is refused.
		types.add(new DeviceType("SWITCH", 0x0101, 1, true, 0x0100, 0x01FF));
		vertx.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList>getMap("devicemanagement.hmip.devicetypes")
				.put(new DeviceTypeMapKey(0x0101, 1), types);
		vertx.eventBus().registerHandler("backend.notification.hmip", new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> message) {
				notifications.add(message.body().getInteger("notification.type"));
			}
		});
	}

	@Test
	public void refusesRequestsTheModeTheWhitelistOrTheDeviceTypesDoNotAllow() throws Exception {
		// These are refused in turn: install mode off; list mode with an empty whitelist; the
		// unregistered type 0x0102; firmware 0x0200.
		assertRefused(InclusionMode.MODE_OFF, 0x0101, 0x0100);
		assertRefused(InclusionMode.MODE_LIST, 0x0101, 0x0100);
		assertRefused(InclusionMode.MODE_ALL, 0x0102, 0x0100);
		assertRefused(InclusionMode.MODE_ALL, 0x0101, 0x0200);

		// Once the ID is whitelisted, list mode accepts the same request that was refused above.
		accessPoint.addToInclusionWhiteList("3014F711A0000000000000A1");
		request(InclusionMode.MODE_LIST, 0x0101, 0x0100);
		assertNotNull("the key exchange starts", accessPoint.getTransactionManager().startNextTransaction());
	}

	private void assertRefused(InclusionMode mode, int deviceType, int firmwareVersion) throws Exception {
		notifications.clear();
		request(mode, deviceType, firmwareVersion);
		long end = System.currentTimeMillis() + 2000;
		// Waits for two notifications; the second must be the rejection. If fewer than two arrive
		// within 2 seconds, get(1) throws and the test fails.
		while (notifications.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(BackendNotificationType.DEVICE_INCLUSION_REJECTED.getValue(), (int) notifications.get(1));
		// A refused request must leave nothing that can be started.
		assertNull(accessPoint.getTransactionManager().startNextTransaction());
	}

	private void request(InclusionMode mode, int deviceType, int firmwareVersion) throws Exception {
		accessPoint.setInclusionMode(mode);
		// A 31-byte payload: the 12-byte ID, the type, 1, the firmware and a 1 byte, leaving the
		// last 12 bytes zero.
		ByteBuffer data = ByteBuffer.allocate(31).put(DEVICE_ID).putShort((short) deviceType).putShort((short) 1)
				.putShort((short) firmwareVersion).put((byte) 1);
		byte[] frame = HomeMaticIPFrameFactory.createFrame(FrameContentType.HM_IP_NETWORK_MANAGEMENT, (byte) 0, new byte[3], new byte[3],
				NetworkManagementMessageType.INCLUSION_REQUEST, data.array());
		HMIPNetworkManagementHandler.handleNetworkManagementFrame(accessPoint, HomeMaticIPFrameFactory.parseFrameData(frame), vertx);
	}
}
