package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceType;

import org.vertx.java.core.shareddata.Shareable;

/**
 * Key of the shared map "devicemanagement.hmip.devicetypes": device type id and manufacturer
 * code. The versions of a type share one key.
 */
public class DeviceTypeMapKey implements Shareable {

	private final int id;
	private final int manufacturerCode;

	public DeviceTypeMapKey(DeviceType deviceType) {
		this(deviceType.getId(), deviceType.getManufacturerCode());
	}

	public DeviceTypeMapKey(int id, int manufacturerCode) {
		this.id = id;
		this.manufacturerCode = manufacturerCode;
	}

	@Override
	public int hashCode() {
		return 31 * id + manufacturerCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DeviceTypeMapKey)) {
			return false;
		}
		DeviceTypeMapKey other = (DeviceTypeMapKey) obj;
		return id == other.id && manufacturerCode == other.manufacturerCode;
	}
}
