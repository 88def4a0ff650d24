/*
 * Carries one device inclusion request over the event bus as JSON, filled in two stages. The
 * constructor fills the joining device's part: access point id, SGTIN, type, manufacturer,
 * firmware version, listener mode, nonce and MIC. setNetworkKeyData then adds the access point's
 * nonce and its encrypted network key with that key's MIC. init and toJson use the same key names,
 * each after the base class has handled its own keys, so a message written by one side is read
 * back field by field on the other.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/**
 * An inclusion request of a device as it goes to the key server worker and comes back with the
 * key server's reply: the data of the device's request and the access point's network key data.
 */
public class InclusionKeyServerRequestDTO extends AbstractDataTransferObject {

	private String accessPointId;
	private byte[] joiningDeviceSgtin;
	private int deviceType;
	private int manufacturerCode;
	private int firmwareVersion;
	private byte listenerMode;
	private byte[] joiningDeviceNonce;
	private byte[] joiningDeviceMIC;
	private byte[] accessPointNonce;
	private byte[] networkKeyEncrypted;
	private byte[] networkKeyMIC;

	public InclusionKeyServerRequestDTO() {
	}

	/**
	 * Leaves the access point nonce, encrypted network key and key MIC null; they are filled later
	 * by setNetworkKeyData or by init.
	 */
	public InclusionKeyServerRequestDTO(String accessPointId, byte[] joiningDeviceSgtin, int deviceType, int manufacturerCode,
			int firmwareVersion, byte listenerMode, byte[] joiningDeviceNonce, byte[] joiningDeviceMIC) {
		this.accessPointId = accessPointId;
		this.joiningDeviceSgtin = joiningDeviceSgtin;
		this.deviceType = deviceType;
		this.manufacturerCode = manufacturerCode;
		this.firmwareVersion = firmwareVersion;
		this.listenerMode = listenerMode;
		this.joiningDeviceNonce = joiningDeviceNonce;
		this.joiningDeviceMIC = joiningDeviceMIC;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	public byte[] getJoiningDeviceSgtin() {
		return joiningDeviceSgtin;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public int getManufacturerCode() {
		return manufacturerCode;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public byte getListenerMode() {
		return listenerMode;
	}

	public byte[] getJoiningDeviceNonce() {
		return joiningDeviceNonce;
	}

	public byte[] getJoiningDeviceMIC() {
		return joiningDeviceMIC;
	}

	public byte[] getAccessPointNonce() {
		return accessPointNonce;
	}

	public byte[] getNetworkKeyEncrypted() {
		return networkKeyEncrypted;
	}

	public byte[] getNetworkKeyMIC() {
		return networkKeyMIC;
	}

	/**
	 * The access point's part, taken from its coprocessor's GET_NETWORK_KEY answer.
	 */
	public void setNetworkKeyData(byte[] accessPointNonce, byte[] networkKeyEncrypted, byte[] networkKeyMIC) {
		this.accessPointNonce = accessPointNonce;
		this.networkKeyEncrypted = networkKeyEncrypted;
		this.networkKeyMIC = networkKeyMIC;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		accessPointId = json.getString("accesspoint.id");
		joiningDeviceSgtin = json.getBinary("device.sgtin");
		// An absent number reads as 0 for type, manufacturer, version and listener mode; no
		// default is given here for the id or the byte arrays.
		deviceType = json.getInteger("device.type", 0);
		manufacturerCode = json.getInteger("device.manufacturer", 0);
		firmwareVersion = json.getInteger("device.version", 0);
		// byteValue keeps only the low eight bits, so 200 is read as -56 and 511 as -1, and toJson
		// then writes the signed value, e.g. -56.
		listenerMode = json.getInteger("device.listenermode", 0).byteValue();
		joiningDeviceNonce = json.getBinary("device.nonce");
		joiningDeviceMIC = json.getBinary("device.mic");
		accessPointNonce = json.getBinary("accesspoint.nonce");
		networkKeyEncrypted = json.getBinary("accesspoint.networkkey");
		networkKeyMIC = json.getBinary("accesspoint.networkkey.mic");
	}

	@Override
	public JsonObject toJson() {
		// The base class's keys are written first, then each field under the same key that init
		// reads it from.
		JsonObject json = super.toJson();
		json.putString("accesspoint.id", accessPointId);
		json.putBinary("device.sgtin", joiningDeviceSgtin);
		json.putNumber("device.type", deviceType);
		json.putNumber("device.manufacturer", manufacturerCode);
		json.putNumber("device.version", firmwareVersion);
		json.putNumber("device.listenermode", listenerMode);
		json.putBinary("device.nonce", joiningDeviceNonce);
		json.putBinary("device.mic", joiningDeviceMIC);
		json.putBinary("accesspoint.nonce", accessPointNonce);
		json.putBinary("accesspoint.networkkey", networkKeyEncrypted);
		json.putBinary("accesspoint.networkkey.mic", networkKeyMIC);
		return json;
	}
}
