package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import org.vertx.java.core.shareddata.Shareable;

/**
 * A device as it is kept in the shared map "devicemanagement.hmip.devices"; every verticle works
 * on the same instance.
 */
public class ShareableHMIPDevice extends HMIPDevice implements Shareable {

	public ShareableHMIPDevice(String sgtin, HMIPDeviceDescription deviceDescription, String address,
			int firmwareVersion, int securityCounter, byte telegramCounter, ListenerMode rxModes, DeviceType deviceType) {
		super(sgtin, deviceDescription, address, firmwareVersion, securityCounter, telegramCounter, rxModes, deviceType);
	}
}
