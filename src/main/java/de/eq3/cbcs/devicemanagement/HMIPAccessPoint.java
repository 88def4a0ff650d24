/*
 * Holds an access point's fixed id, its changeable radio address and firmware version, and its
 * inclusion mode, which starts off.
 */
package de.eq3.cbcs.devicemanagement;

/**
 * An access point: the coprocessor's id, radio address and firmware, and its inclusion mode.
 */
public class HMIPAccessPoint implements IAccessPoint {

	private final String id;
	private byte[] address;
	private String firmwareVersion;
	/**
	 * Volatile, so a mode set on one thread is seen by readers on others.
	 */
	private volatile InclusionMode inclusionMode = InclusionMode.MODE_OFF;

	public HMIPAccessPoint(String id, byte[] address, String firmwareVersion) {
		this.id = id;
		this.address = address;
		this.firmwareVersion = firmwareVersion;
	}

	@Override
	public String getID() {
		return id;
	}

	/**
	 * Returns the stored array itself, so changes made to it by the caller alter this access
	 * point.
	 */
	public byte[] getAddress() {
		return address;
	}

	public void setAddress(byte[] address) {
		this.address = address;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public InclusionMode getInclusionMode() {
		return inclusionMode;
	}

	public void setInclusionMode(InclusionMode inclusionMode) {
		this.inclusionMode = inclusionMode;
	}
}
