package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceType;

import java.util.concurrent.CopyOnWriteArrayList;

import org.vertx.java.core.shareddata.Shareable;

/**
 * The device types (one per firmware version range) that share a {@link DeviceTypeMapKey}.
 */
public class ShareableDeviceTypeList extends CopyOnWriteArrayList<DeviceType> implements Shareable {

	private static final long serialVersionUID = 1L;
}
