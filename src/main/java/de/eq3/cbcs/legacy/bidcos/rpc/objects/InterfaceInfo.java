package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The legacy description of a radio interface (an access point), an XML-RPC struct.
 */
public class InterfaceInfo extends RpcStruct {

	private static final long serialVersionUID = 1L;

	private static final String ADDRESS = "ADDRESS";
	private static final String DESCRIPTION = "DESCRIPTION";
	private static final String CONNECTED = "CONNECTED";
	private static final String DEFAULT = "DEFAULT";
	private static final String DUTY_CYCLE = "DUTY_CYCLE";
	private static final String FIRMWARE_VERSION = "FIRMWARE_VERSION";
	private static final String TYPE = "TYPE";

	public InterfaceInfo() {
		super();
	}

	public String getAddress() {
		return getString(ADDRESS);
	}

	public void setAddress(String value) {
		set(ADDRESS, value);
	}

	public String getDescription() {
		return getString(DESCRIPTION);
	}

	public void setDescription(String value) {
		set(DESCRIPTION, value);
	}

	public boolean isConnected() {
		return getBoolean(CONNECTED);
	}

	public void setConnected(boolean value) {
		set(CONNECTED, value);
	}

	public boolean isDefault() {
		return getBoolean(DEFAULT);
	}

	public void setDefault(boolean value) {
		set(DEFAULT, value);
	}

	public int getDutyCycle() {
		return getInt(DUTY_CYCLE);
	}

	public void setDutyCycle(int value) {
		set(DUTY_CYCLE, value);
	}

	public String getFirmwareVersion() {
		return getString(FIRMWARE_VERSION);
	}

	public void setFirmwareVersion(String value) {
		set(FIRMWARE_VERSION, value);
	}

	public String getType() {
		return getString(TYPE);
	}

	public void setType(String value) {
		set(TYPE, value);
	}
}
