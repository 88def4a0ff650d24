/*
 * Declares what the server reads and changes on an included device: its identity, the access point
 * it belongs to, its channels, its inclusion and firmware update state, its description and type,
 * its counters, flags for pending configuration and update work, and timestamps of cyclic info and
 * first inclusion.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import java.util.ArrayList;

/**
 * A radio device included in the network of an access point, with its channels and its state.
 */
public interface IDevice {

	byte getTelegramCounter();

	String getID();

	String getAddress();

	IAccessPoint getAccessPoint();

	void setAccessPoint(IAccessPoint accessPoint);

	/**
	 * Returns the concrete ArrayList type.
	 */
	ArrayList<IChannel> getChannelList();

	IChannel getChannel(int channelIndex);

	/**
	 * InclusionState.fromValue maps stored values it does not know to UNKNOWN.
	 */
	InclusionState getInclusionState();

	void setInclusionState(InclusionState inclusionState);

	ListenerMode getListenerMode();

	HMIPDeviceDescription getDeviceDescription();

	DeviceType getDeviceType();

	int getFirmwareVersion();

	void setFirmwareVersion(int firmwareVersion);

	int getAvailableFirmwareVersion();

	/**
	 * HMIPDeviceFirmwareUpdateState.fromValue maps stored values it does not know to UP_TO_DATE.
	 */
	HMIPDeviceFirmwareUpdateState getUpdateState();

	int getSecurityCounter();

	void setSecurityCounter(int securityCounter);

	boolean isDeviceConfigPending();

	void setDeviceConfigPending(boolean configPending);

	boolean isFirmwareUpdatePending();

	void setFirmwareUpdatePending(boolean firmwareUpdatePending);

	boolean isAnyTransmissionPending();

	boolean isReachable();

	boolean isLinkConfigPending();

	void updateLinkConfigPending();

	long getCyclicTimeoutInterval();

	void setCyclicTimeoutInterval(long cyclicTimeoutInterval);

	long getLastCyclicInfoTelegramTimestamp();

	void setLastCyclicInfoTelegramTimestamp(long timestamp);

	long getFirstInclusionTimestamp();

	void setFirstInclusionTimestamp(long timestamp);
}
