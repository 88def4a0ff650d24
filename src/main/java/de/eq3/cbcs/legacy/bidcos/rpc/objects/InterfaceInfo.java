/*
 * Builds the legacy description of one radio interface as an XML-RPC struct, with each setter
 * storing its value under a fixed upper-case key.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The legacy description of a radio interface (an access point), an XML-RPC struct.
 */
public class InterfaceInfo extends RpcStruct {

	private static final long serialVersionUID = 1L;

	public void setAddress(String value) {
		set("ADDRESS", value);
	}

	public void setDescription(String value) {
		set("DESCRIPTION", value);
	}

	/**
	 * Booleans are boxed and always stored; only the String setters can remove a key, by passing
	 * null.
	 */
	public void setConnected(boolean value) {
		set("CONNECTED", value);
	}

	public void setDefault(boolean value) {
		set("DEFAULT", value);
	}

	public void setDutyCycle(int value) {
		set("DUTY_CYCLE", value);
	}

	public void setFirmwareVersion(String value) {
		set("FIRMWARE_VERSION", value);
	}

	public void setType(String value) {
		set("TYPE", value);
	}
}
