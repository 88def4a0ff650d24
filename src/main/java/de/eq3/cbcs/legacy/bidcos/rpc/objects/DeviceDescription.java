/*
 * Builds the legacy description of a device or channel as an XML-RPC struct, storing each value
 * under its fixed upper-case key through RpcStruct.set. Callers fill only the keys they need, and
 * a null String or array removes its key, so the struct never carries an empty member. ADDRESS is
 * the only key that can be read back.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The legacy description of a device or of one of its channels, an XML-RPC struct with the keys
 * of the legacy interface. Setting a value to null removes its key.
 */
public class DeviceDescription extends RpcStruct {

	private static final long serialVersionUID = 1L;

	public void setType(String value) {
		set("TYPE", value);
	}

	public void setSubtype(String value) {
		set("SUBTYPE", value);
	}

	/**
	 * Returns the stored value's toString, or null when ADDRESS was never set or was cleared with
	 * null.
	 */
	public String getAddress() {
		return getString("ADDRESS");
	}

	public void setAddress(String value) {
		set("ADDRESS", value);
	}

	/**
	 * Int values are boxed, so unlike the String and array setters these always store a key and
	 * can never remove one.
	 */
	public void setRfAddress(int value) {
		set("RF_ADDRESS", value);
	}

	/**
	 * The array is stored as given, not copied, so changing it afterwards also changes what the
	 * struct holds.
	 */
	public void setChildren(String[] value) {
		set("CHILDREN", value);
	}

	public void setParent(String value) {
		set("PARENT", value);
	}

	public void setParentType(String value) {
		set("PARENT_TYPE", value);
	}

	public void setIndex(int value) {
		set("INDEX", value);
	}

	public void setAesActive(int value) {
		set("AES_ACTIVE", value);
	}

	public void setParamsets(String[] value) {
		set("PARAMSETS", value);
	}

	public void setFirmware(String value) {
		set("FIRMWARE", value);
	}

	public void setAvailableFirmware(String value) {
		set("AVAILABLE_FIRMWARE", value);
	}

	public void setUpdatable(int value) {
		set("UPDATABLE", value);
	}

	public void setFirmwareUpdateState(String value) {
		set("FIRMWARE_UPDATE_STATE", value);
	}

	public void setVersion(int value) {
		set("VERSION", value);
	}

	public void setFlags(int value) {
		set("FLAGS", value);
	}

	public void setLinkSourceRoles(String value) {
		set("LINK_SOURCE_ROLES", value);
	}

	public void setLinkTargetRoles(String value) {
		set("LINK_TARGET_ROLES", value);
	}

	public void setDirection(int value) {
		set("DIRECTION", value);
	}

	public void setInterface(String value) {
		set("INTERFACE", value);
	}

	public void setRoaming(int value) {
		set("ROAMING", value);
	}

	public void setRxMode(int value) {
		set("RX_MODE", value);
	}
}
