package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.TransactionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.vertx.java.core.shareddata.Shareable;

/**
 * An access point as it is kept in the shared map "devicemanagement.hmip.accesspoints": with its
 * devices, its inclusion whitelist and timer, and the transaction manager of its radio.
 */
public class ShareableHMIPAccessPoint extends HMIPAccessPoint implements Shareable {

	private final Map<String, ShareableHMIPDevice> deviceMap = new ConcurrentHashMap<String, ShareableHMIPDevice>();
	private final Map<String, InclusionMetadata> inclusionWhiteList = new ConcurrentHashMap<String, InclusionMetadata>();
	private final TransactionManager transactionManager = new TransactionManager();
	private volatile long inclusionTimerID = 0;
	private volatile long inclusionTimeoutTimestamp = 0;
	private volatile boolean connected = false;

	public ShareableHMIPAccessPoint(String id, byte[] address, String firmwareVersion) {
		super(id, address, firmwareVersion);
	}

	public Map<String, ShareableHMIPDevice> getDeviceMap() {
		return deviceMap;
	}

	/**
	 * @return the device with that radio address (hex), or null
	 */
	public ShareableHMIPDevice getDeviceByAddress(String address) {
		for (ShareableHMIPDevice device : deviceMap.values()) {
			if (device.getAddress().equals(address)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Whitelists a device that gets its key from the key server.
	 */
	public void addToInclusionWhiteList(String deviceID) {
		inclusionWhiteList.put(deviceID.toUpperCase(), new InclusionMetadata(deviceID.toUpperCase(), null, null));
	}

	public void addToInclusionWhiteList(InclusionMetadata metaData) {
		inclusionWhiteList.put(metaData.getId().toUpperCase(), metaData);
	}

	/**
	 * @return the whitelist entry of the device, or null
	 */
	public InclusionMetadata getInclusionWhiteListEntry(String deviceID) {
		return inclusionWhiteList.get(deviceID.toUpperCase());
	}

	public void clearInclusionWhiteList() {
		inclusionWhiteList.clear();
	}

	public TransactionManager getTransactionManager() {
		return transactionManager;
	}

	public long getInclusionTimerID() {
		return inclusionTimerID;
	}

	public void setInclusionTimerID(long inclusionTimerID) {
		this.inclusionTimerID = inclusionTimerID;
	}

	public long getInclusionTimeoutTimestamp() {
		return inclusionTimeoutTimestamp;
	}

	public void setInclusionTimeoutTimestamp(long inclusionTimeoutTimestamp) {
		this.inclusionTimeoutTimestamp = inclusionTimeoutTimestamp;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
