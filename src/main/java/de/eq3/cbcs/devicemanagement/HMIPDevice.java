/*
 * Holds the state of one device: its address, firmware and update progress, counters, inclusion
 * state, flags for pending work, and one channel object per channel description. The constructor
 * builds the channels from the description in list order, and updateDeviceTypeAndDescription later
 * rebinds them by the same index. isAnyTransmissionPending combines the inclusion state, the
 * update state and three pending flags. The link flag among them is recomputed from the channels'
 * link partners by updateLinkConfigPending. getTelegramCounter advances the counter on every call,
 * and Property annotations on the getters give each stored value a name, type and order.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.persistence.Entity;
import de.eq3.cbcs.devicemanagement.persistence.Properties;
import de.eq3.cbcs.devicemanagement.persistence.Property;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import java.util.ArrayList;

@Entity(collection="devices")
public class HMIPDevice implements IDevice{
	private static final long DEFAULT_LAST_CYCLIC_INFO_MESSAGE_TIMESTAMP = -1;
	
	//Constructor fields
	private String address;
	/**
	 * Index i holds the channel built from the i-th channel description; getChannel and
	 * updateDeviceTypeAndDescription both rely on this order.
	 */
	private ArrayList<HMIPChannel> channelList;
	private HMIPDeviceDescription deviceDescription;
	private int firmwareVersion;
	private int availableFirmwareVersion;
	private int deliveringFirmwareVersion;
	private HMIPDeviceFirmwareUpdateState updateState;
	private byte updateID; //aktive Update ID
	private int otauErrorCount;
	private final ListenerMode rxModes;
	private int securityCounter;
	/**
	 * A byte, so incrementing past 127 wraps to -128.
	 */
	private byte telegramCounter;
	private final String sgtin; //primary key
	private InclusionState inclusionState;
	
	//getter/setter fields
	private IAccessPoint accessPoint = null;
	private DeviceType devicetype;
	private boolean configPending;
	private boolean firmwareUpdatePending;
	private boolean linkConfigPending;
	private long cyclicTimeoutInterval;

	// DEFAULT_LAST_CYCLIC_INFO_MESSAGE_TIMESTAMP marks that no cyclic info telegram timestamp was set yet
	private long lastCyclicInfoMessageTimestamp = DEFAULT_LAST_CYCLIC_INFO_MESSAGE_TIMESTAMP;

	private long firstInclusionTimeStamp;
	private InclusionMetadata inclusionMetaData;
	/**
	 * Final and created by the constructor, so getDeviceUpdateMetaData returns the same object for
	 * the device's whole life.
	 */
	private final DeviceUpdateMetaData deviceUpdateMetaData;

	public HMIPDevice(final String sgtin, final HMIPDeviceDescription deviceDescription, final String address,
			final int firmwareVersion, final int securityCounter, final byte telegramCounter,
			final ListenerMode rxModes, final DeviceType deviceType) {
		this.sgtin = sgtin;

		this.firmwareVersion = firmwareVersion;
		this.updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;
		this.securityCounter = securityCounter;
		this.telegramCounter = telegramCounter;
		// Inclusion starts as UNKNOWN and the update state as UP_TO_DATE whatever the arguments
		// are; availableFirmwareVersion and updateID start at 0.
		this.inclusionState = InclusionState.UNKNOWN;
		this.address = address;
		this.deviceDescription = deviceDescription;
		this.deviceUpdateMetaData= new DeviceUpdateMetaData();

		
		// Reading the description list here needs a non-null deviceDescription, and the list is
		// sized to the description count up front.
		channelList = new ArrayList<HMIPChannel>(deviceDescription.getChannelDescriptionList().size());
		
		for (final ChannelDescription cd : deviceDescription.getChannelDescriptionList()) {
			final HMIPChannel channel = new HMIPChannel(cd);
			channelList.add(channel);
			
		}
		
		this.rxModes = rxModes;
		devicetype = deviceType;
		updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;
		updateID = 0x00;
		availableFirmwareVersion = 0x00;
		// Set to the creation time in milliseconds; setFirstInclusionTimestamp can replace it.
		firstInclusionTimeStamp = System.currentTimeMillis();
	}
	
	@Override
	public String toString(){
		return "@HomeMaticIPDevice " + sgtin + " : " + this.address + " | firmwareVersion " + this.firmwareVersion +
				" | securityCounter " + this.securityCounter + " | telegramCounter " + this.telegramCounter;
	}
	
	
	@Override
	public byte getTelegramCounter() {
		// Pre-increments before returning, so each call uses up a value: starting from 5, the
		// first call returns 6 and the next returns 7. toString reads the field directly and does
		// not advance it.
		telegramCounter++;
		return this.telegramCounter;
	}
	
	public void setTelegramCounter(final byte telegramCounter){
		this.telegramCounter = telegramCounter;
	}
	
	@Override
	@Property(order=1, name="deviceId", type="String")
	public String getID() {
		return sgtin;
	}
	
	@Override
	public @Property(order=3, name="accessPointId", type="String", embedded = true, subproperty="getID") IAccessPoint getAccessPoint() {
		return accessPoint;
	}
	@Override
	public void setAccessPoint(final IAccessPoint adapter){
		this.accessPoint = adapter;
	}
	
	@Override
	public ArrayList<IChannel> getChannelList() {
		// Copies the references into a new list, so callers can add or remove entries without
		// touching channelList, while the channel objects themselves are shared.
		final ArrayList<IChannel> channels = new ArrayList<IChannel>();
		channels.addAll(channelList);
		return channels;
	}
	
	@Override
	public IChannel getChannel(final int channelIndex) {
		// An index at or past the end yields null; a negative index reaches ArrayList.get and
		// throws IndexOutOfBoundsException.
		if(channelIndex < channelList.size()){
			return channelList.get(channelIndex);
		}
		return null;
	}
	
	@Override
	public @Property(order=9, name="inclusionState", type="int", embedded=true, subproperty="getValue") InclusionState getInclusionState(){
		return this.inclusionState;
	}
	
	@Override
	public void setInclusionState(final InclusionState inclusionState){
		this.inclusionState = inclusionState;
	}
	
	@Override
	public @Property(order=2, name="deviceAddress", type="String") String getAddress() {
		return address;
	}
	
	@Override
	public @Property(order=4, name="listenerMode", type="byte", embedded=true, subproperty="getValue") ListenerMode getListenerMode() {
		return rxModes;
	}
	
	@Override
	public HMIPDeviceDescription getDeviceDescription() {
		return deviceDescription;
	}
	
	@Override
	public @Properties(value = { 
			@Property(order = 5, name = "deviceType", type = "int", embedded = true, subproperty = "getId"),
			@Property(order = 6, name = "deviceManufacturer", type = "int", embedded = true, subproperty = "getManufacturerCode") 
	}) DeviceType getDeviceType() {
		return devicetype;
	}

	@Override
	public @Property(order = 7, name="firmwareVersion", type="int") int getFirmwareVersion() {
		return firmwareVersion;
	}
	@Override
	public void setFirmwareVersion(final int firmwareVersion){
		this.firmwareVersion = firmwareVersion;
	}

	@Override
	public @Property(order = 13, name="availableFirmware", type="int") int getAvailableFirmwareVersion() {
		return availableFirmwareVersion;
	}

	public void setAvailableFirmwareVersion(final int availableFirmwareVersion) {
		this.availableFirmwareVersion = availableFirmwareVersion;
	}

	
	@Override
	public @Property(order = 12, name="updateState", type="int", embedded = true, subproperty = "getValue") HMIPDeviceFirmwareUpdateState getUpdateState() {
		return updateState;
	}
	public void setUpdateState(final HMIPDeviceFirmwareUpdateState updateState){
		this.updateState = updateState;
	}
	
	public @Property(order = 15, name="updateID", type="byte") byte getUpdateID() {
		return updateID;
	}

	public void setUpdateID(final byte updateID) {
		this.updateID = updateID;
	}

	
	public @Property(order = 16, name="deliveringFirmwareVersion", type="int") int getDeliveringFirmwareVersion() {
		return deliveringFirmwareVersion;
	}

	public void setDeliveringFirmwareVersion(final int deliveringFirmwareVersion) {
		this.deliveringFirmwareVersion = deliveringFirmwareVersion;
	}

	public @Property(order = 17, name="otauErrorCount", type="int") int getOtauErrorCount() {
		return otauErrorCount;
	}

	public void setOtauErrorCount(final int otauErrorCount) {
		this.otauErrorCount = otauErrorCount;
	}
	
	public void incrementOtauErrorCount(){
		this.otauErrorCount++;
	}
	
	@Override
	public @Property(order = 8, name="securityCounter", type="int") int getSecurityCounter() {
		return securityCounter;
	}
	
	@Override
	public void setSecurityCounter(final int securityCounter){
		this.securityCounter = securityCounter;
	}
	
	@Override
	public @Property(order = 10, name="configPending", type="boolean") boolean isDeviceConfigPending() {
		return configPending;
	}
	@Override
	public void setDeviceConfigPending(final boolean configPending) {
		this.configPending = configPending;
	}
	@Override
	public boolean isFirmwareUpdatePending() {
		return firmwareUpdatePending;
	}

	@Override
	public void setFirmwareUpdatePending(final boolean firmwareUpdatePending) {
		this.firmwareUpdatePending = firmwareUpdatePending;
	}

	@Override
	public boolean isAnyTransmissionPending(){
		// Returns true as soon as any one condition holds: a pending exclusion, the config or link
		// config flag, update state DO_UPDATE_PENDING, or the firmware-update flag.
		// linkConfigPending changes only through updateLinkConfigPending or its setter, so call
		// updateLinkConfigPending first when link partner states have changed.
		if(this.inclusionState == InclusionState.TO_BE_EXCLUDED) {
			return true;
		} else if(this.configPending){
			return true;
		} else if(this.linkConfigPending){
			return true;
		} else if(this.updateState == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING){
			return true;
		} else if(this.firmwareUpdatePending){
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isReachable() {
		// Depends only on the listener mode fixed at construction: a non-permanent listener counts
		// as unreachable.
		return !this.rxModes.isNonPermanentListener();
	}
	
	@Override
	public @Property(order = 11, name="linkConfigPending", type="boolean") boolean isLinkConfigPending(){
		return this.linkConfigPending;
	}
	
	public void setLinkConfigPending(final boolean linkConfigPending){
		this.linkConfigPending = linkConfigPending;
	}
	
	@Override
	public void updateLinkConfigPending(){
		
		// Sets the flag true and returns at the first link partner in an add, configure or remove
		// state. The flag is cleared only after every partner of every channel has been checked,
		// so a device without channels or partners ends with false.
		for(final IChannel channel : this.channelList){
			for(final LinkPartner linkPartner : channel.getLinkPartners()){
				switch(linkPartner.getState()){
					case TO_BE_ADDED:
					case TO_BE_ADDED_AND_CONFIGURED:
					case TO_BE_CONFIGURED:
					case TO_BE_REMOVED:
						this.linkConfigPending = true;
						return;
					default:
						//do nothing
						break;
				}
			}
		}
		this.linkConfigPending = false;
	}
	
	public void updateDeviceTypeAndDescription(final DeviceType deviceType) {
		this.devicetype = deviceType;
		// The new type's description must be an HMIPDeviceDescription, or the cast throws
		// ClassCastException.
		this.deviceDescription = (HMIPDeviceDescription) devicetype.getDeviceDescription();
		// Channels are rebound by index and none are added or removed. The new description needs
		// at least channelList.size() entries, or get(i) throws IndexOutOfBoundsException; any
		// extra descriptions are ignored.
		for(int i=0; i < channelList.size(); i++ ){
			final HMIPChannel channel = channelList.get(i);
			channel.setChannelDescription(this.deviceDescription.getChannelDescriptionList().get(i));
		}
	}
	
	@Override
	public long getCyclicTimeoutInterval() {
		return this.cyclicTimeoutInterval;
	}

	@Override
	public void setCyclicTimeoutInterval(final long cyclicTimeoutInterval) {
		this.cyclicTimeoutInterval = cyclicTimeoutInterval;
	}

	@Override
	public long getLastCyclicInfoTelegramTimestamp() {
		return this.lastCyclicInfoMessageTimestamp;
	}

	public boolean isLastCyclicInfoTelegramTimestampSet() {
		// Any stored -1, including one passed to setLastCyclicInfoTelegramTimestamp, reads as not
		// set.
		return this.lastCyclicInfoMessageTimestamp != DEFAULT_LAST_CYCLIC_INFO_MESSAGE_TIMESTAMP;
	}

	@Override
	public void setLastCyclicInfoTelegramTimestamp(final long timestamp) {
		this.lastCyclicInfoMessageTimestamp = timestamp;
	}

	@Override
	public @Property(order = 14, name="firstInclusionTimeStamp", type="long") long getFirstInclusionTimestamp() {
		return firstInclusionTimeStamp;
	}
	
	@Override
	public void setFirstInclusionTimestamp(final long timestamp) {
		this.firstInclusionTimeStamp = timestamp;
	}

	public InclusionMetadata getInclusionMetaData() {
		return this.inclusionMetaData;
	}
	public void setInclusionMetaData(final InclusionMetadata inclusionMetaData) {
		this.inclusionMetaData = inclusionMetaData;
	}

	public DeviceUpdateMetaData getDeviceUpdateMetaData(){
		return this.deviceUpdateMetaData;
	}

	
}
