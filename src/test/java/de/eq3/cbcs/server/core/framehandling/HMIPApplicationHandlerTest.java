/*
 * Sends status frames from a contact device to the application frame handler. It watches the
 * effect through notifications posted on the event bus and through the access point's transaction
 * queue. Event bus delivery is asynchronous, so the test polls for notifications against a
 * deadline. A static helper builds devices from the description files and registers them with an
 * access point; other tests use it too.
 */
package de.eq3.cbcs.server.core.framehandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.devicespecification.DeviceDescriptionReader;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.protocol.hmip.ApplicationMessageType;
import de.eq3.cbcs.protocol.hmip.FrameContentType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.VertxFactory;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * Status reports of a device: converted by the channel's state parameters, reported only when
 * changed unless unchanged status is to be notified; a sleeping device's parked transactions are
 * queued when it transmits.
 */
public class HMIPApplicationHandlerTest {

	private final Vertx vertx = VertxFactory.newVertx();
	/**
	 * The event bus handler fills this list on its thread and the test thread reads it, which is
	 * why it is a concurrent list.
	 */
	private final List<JsonObject> notifications = new CopyOnWriteArrayList<JsonObject>();

	@Test
	public void reportsChangedValuesOnlyUnlessUnchangedStatusIsNotified() throws Exception {
		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint("AP", new byte[] { 0, 0, 1 }, "1.0.0");
		ShareableHMIPDevice contact = createDevice(accessPoint, "RS-CONTACT", "000002", (byte) 0x02);
		vertx.eventBus().registerHandler("backend.notification.hmip", new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> message) {
				notifications.add(message.body());
			}
		});
		ArrayList<Object> tasks = new ArrayList<Object>();
		tasks.add("task");
		// Parks a transaction for the contact. It should reach the run queue once the contact
		// transmits.
		accessPoint.getTransactionManager().addPendingTransaction(contact.getID(),
				new Transaction(tasks, TransactionPriority.NORMAL, "pending"));

		// The first report of state 1 is new, so it is notified, converted to OPEN.
		report(accessPoint, contact, 1, false);
		awaitNotifications(1);
		assertEquals("OPEN", notifications.get(0).getObject("device.parameters.values").getString("STATE"));
		assertNotNull("released when the device transmitted", accessPoint.getTransactionManager().startNextTransaction());

		// The repeated 1 is dropped. The same 1 with unchanged reporting on is notified, and so is
		// the change to 0 (CLOSED). That makes three notifications in total.
		report(accessPoint, contact, 1, false);
		report(accessPoint, contact, 1, true);
		report(accessPoint, contact, 0, false);
		awaitNotifications(3);
		// Waits past the third notification so that any extra one would arrive and break the
		// count.
		Thread.sleep(200);
		assertEquals(3, notifications.size());
		assertEquals("CLOSED", notifications.get(2).getObject("device.parameters.values").getString("STATE"));
		// Null here: the transaction started earlier was never finished, and nothing more was
		// released.
		assertNull(accessPoint.getTransactionManager().startNextTransaction());
	}

	private void report(ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device, int state, boolean notifyUnchanged)
			throws Exception {
		// The sender address 0,0,2 matches the contact created with address "000002". The payload
		// is 1 followed by the state value.
		byte[] frame = HomeMaticIPFrameFactory.createFrame(FrameContentType.HM_IP_APPLICATION, (byte) 0, new byte[] { 0, 0, 2 },
				accessPoint.getAddress(), ApplicationMessageType.STATUS_EVENT, new byte[] { 1, (byte) state });
		HMIPApplicationHandler.handleApplicationFrame(accessPoint, HomeMaticIPFrameFactory.parseFrameData(frame), frame, 0L, vertx,
				notifyUnchanged);
	}

	/**
	 * Polls every 10 ms for up to 2 seconds, then asserts the exact count, so a missing
	 * notification fails the test instead of hanging it.
	 */
	private void awaitNotifications(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 2000;
		while (notifications.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(count, notifications.size());
	}

	/**
	 * Registers a device built from the first description whose first device type carries the
	 * given label. Its ID is the type plus the address, e.g. "RS-CONTACT000002". If no label
	 * matches, it throws IllegalArgumentException naming the type.
	 */
	public static ShareableHMIPDevice createDevice(ShareableHMIPAccessPoint accessPoint, String type, String address, byte listenerMode) {
		new ChannelTypeReader("conf/devicedescriptions").loadChannelTypeDefinitions();
		for (IDeviceDescription description : new DeviceDescriptionReader("conf/devicedescriptions").loadChannelTypeDefinitions()) {
			DeviceType deviceType = description.getDeviceTypeList().get(0);
			if (deviceType.getLabel().equals(type)) {
				// Uses firmware 0x0100 and the given listener mode. The device goes into the
				// access point's device map only.
				ShareableHMIPDevice device = new ShareableHMIPDevice(type + address, (HMIPDeviceDescription) description, address, 0x0100, 0,
						(byte) 0, ListenerMode.fromValue(listenerMode), deviceType);
				accessPoint.getDeviceMap().put(device.getID(), device);
				return device;
			}
		}
		throw new IllegalArgumentException(type);
	}
}
