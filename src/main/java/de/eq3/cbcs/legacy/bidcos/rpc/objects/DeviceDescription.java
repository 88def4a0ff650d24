package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The legacy description of a device or of one of its channels, an XML-RPC struct with the
 * keys of the legacy interface. Setting a value to null removes its key.
 */
public class DeviceDescription extends RpcStruct {

	private static final long serialVersionUID = 1L;

	private static final String TYPE = "TYPE";
	private static final String SUBTYPE = "SUBTYPE";
	private static final String ADDRESS = "ADDRESS";
	private static final String RF_ADDRESS = "RF_ADDRESS";
	private static final String CHILDREN = "CHILDREN";
	private static final String PARENT = "PARENT";
	private static final String PARENT_TYPE = "PARENT_TYPE";
	private static final String INDEX = "INDEX";
	private static final String AES_ACTIVE = "AES_ACTIVE";
	private static final String PARAMSETS = "PARAMSETS";
	private static final String FIRMWARE = "FIRMWARE";
	private static final String AVAILABLE_FIRMWARE = "AVAILABLE_FIRMWARE";
	private static final String UPDATABLE = "UPDATABLE";
	private static final String FIRMWARE_UPDATE_STATE = "FIRMWARE_UPDATE_STATE";
	private static final String VERSION = "VERSION";
	private static final String FLAGS = "FLAGS";
	private static final String LINK_SOURCE_ROLES = "LINK_SOURCE_ROLES";
	private static final String LINK_TARGET_ROLES = "LINK_TARGET_ROLES";
	private static final String DIRECTION = "DIRECTION";
	private static final String INTERFACE = "INTERFACE";
	private static final String ROAMING = "ROAMING";
	private static final String RX_MODE = "RX_MODE";

	public DeviceDescription() {
		super();
	}

	public String getType() {
		return getString(TYPE);
	}

	public void setType(String value) {
		set(TYPE, value);
	}

	public String getSubtype() {
		return getString(SUBTYPE);
	}

	public void setSubtype(String value) {
		set(SUBTYPE, value);
	}

	public String getAddress() {
		return getString(ADDRESS);
	}

	public void setAddress(String value) {
		set(ADDRESS, value);
	}

	public int getRfAddress() {
		return getInt(RF_ADDRESS);
	}

	public void setRfAddress(int value) {
		set(RF_ADDRESS, value);
	}

	public String[] getChildren() {
		return (String[]) get(CHILDREN);
	}

	public void setChildren(String[] value) {
		set(CHILDREN, value);
	}

	public String getParent() {
		return getString(PARENT);
	}

	public void setParent(String value) {
		set(PARENT, value);
	}

	public String getParentType() {
		return getString(PARENT_TYPE);
	}

	public void setParentType(String value) {
		set(PARENT_TYPE, value);
	}

	public int getIndex() {
		return getInt(INDEX);
	}

	public void setIndex(int value) {
		set(INDEX, value);
	}

	public int getAesActive() {
		return getInt(AES_ACTIVE);
	}

	public void setAesActive(int value) {
		set(AES_ACTIVE, value);
	}

	public String[] getParamsets() {
		return (String[]) get(PARAMSETS);
	}

	public void setParamsets(String[] value) {
		set(PARAMSETS, value);
	}

	public String getFirmware() {
		return getString(FIRMWARE);
	}

	public void setFirmware(String value) {
		set(FIRMWARE, value);
	}

	public String getAvailableFirmware() {
		return getString(AVAILABLE_FIRMWARE);
	}

	public void setAvailableFirmware(String value) {
		set(AVAILABLE_FIRMWARE, value);
	}

	public int getUpdatable() {
		return getInt(UPDATABLE);
	}

	public void setUpdatable(int value) {
		set(UPDATABLE, value);
	}

	public String getFirmwareUpdateState() {
		return getString(FIRMWARE_UPDATE_STATE);
	}

	public void setFirmwareUpdateState(String value) {
		set(FIRMWARE_UPDATE_STATE, value);
	}

	public int getVersion() {
		return getInt(VERSION);
	}

	public void setVersion(int value) {
		set(VERSION, value);
	}

	public int getFlags() {
		return getInt(FLAGS);
	}

	public void setFlags(int value) {
		set(FLAGS, value);
	}

	public String getLinkSourceRoles() {
		return getString(LINK_SOURCE_ROLES);
	}

	public void setLinkSourceRoles(String value) {
		set(LINK_SOURCE_ROLES, value);
	}

	public String getLinkTargetRoles() {
		return getString(LINK_TARGET_ROLES);
	}

	public void setLinkTargetRoles(String value) {
		set(LINK_TARGET_ROLES, value);
	}

	public int getDirection() {
		return getInt(DIRECTION);
	}

	public void setDirection(int value) {
		set(DIRECTION, value);
	}

	public String getInterface() {
		return getString(INTERFACE);
	}

	public void setInterface(String value) {
		set(INTERFACE, value);
	}

	public int getRoaming() {
		return getInt(ROAMING);
	}

	public void setRoaming(int value) {
		set(ROAMING, value);
	}

	public int getRxMode() {
		return getInt(RX_MODE);
	}

	public void setRxMode(int value) {
		set(RX_MODE, value);
	}
}
