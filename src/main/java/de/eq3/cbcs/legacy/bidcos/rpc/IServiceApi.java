package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.InterfaceInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The legacy XML-RPC interface the server offers to a home-automation central. The XML-RPC
 * method name of each method is given in brackets. Failures are thrown as
 * {@link de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException} and answered as faults.
 */
public interface IServiceApi {

	/** [init] registers the central's callback URL under the interface id, or unregisters it when the id is empty */
	void registerCallback(String url, String interfaceId);

	/** [listDevices] describes every device and channel */
	DeviceDescription[] listDevices();

	/** [getDeviceDescription] describes one device or channel */
	DeviceDescription getDeviceDescription(String address);

	/** [getParamsetDescription] describes the parameters of a paramset */
	RpcStruct getParamsetDescription(String address, String paramSetType);

	/** [getParamsetId] the id of a paramset */
	String getParameterSetId(String address, String type);

	/** [getParamset] reads a paramset (mode 1: undefined values too) */
	RpcStruct getParameterSet(String address, String paramSetType, Integer mode);

	/** [putParamset] writes a paramset */
	void putParameterSet(String address, String parameterSetType, RpcStruct parameterSet);

	/** [getValue] reads one value */
	Object getValue(String address, String key, Integer mode);

	/** [setValue] writes one value */
	void setValue(String address, String value_key, Object value);

	/** [getLinks] the links of a channel or, without address, all links; flags select extra details */
	LinkInfo[] getLinks(String address, Integer flags);

	/** [addLink] creates a direct link */
	void addLink(String sender, String receiver, String name, String description);

	/** [removeLink] removes a direct link */
	void removeLink(String sender, String receiver);

	/** [setLinkInfo] sets name and description of a link */
	void setLinkInfo(String sender, String receiver, String name, String description);

	/** [getLinkInfo] name and description of a link */
	LinkShortInfo getLinkInfo(String sender, String receiver);

	/** [activateLinkParamset] */
	void activateLinkParameterSet(String address, String peerAddress, Boolean longPress);

	/** [determineParameter] */
	void determineParameter(String address, String paramsetKey, String parameterId);

	/** [deleteDevice] deletes (excludes) a device; flags as in the legacy interface */
	void deleteDevice(String address, Integer flags);

	/** [abortDeleteDevice] */
	void abortDeleteDevice(String address);

	/** [setInstallMode] switches the pairing mode on or off */
	void setInstallMode(Boolean on, Integer time, String address);

	/** [setInstallModeWithWhitelist] switches the pairing mode on for the listed devices only */
	void setInstallModeWithWhitelist(Boolean on, Integer time, RpcStruct[] whitelistValues);

	/** [getInstallMode] remaining seconds of the pairing mode, 0 when off */
	int getInstallMode();

	/** [getKeyMismatchDevice] */
	String getKeyMissmatchDevice(boolean reset);

	/** [setTempKey] */
	void setTempKey(String passPhrase);

	/** [addDevice] */
	DeviceDescription addDevice(String serialNumber);

	/** [searchDevices] */
	int countNewDevices();

	/** [changeKey] */
	void changeKey(String passPhrase);

	/** [listTeams] */
	DeviceDescription[] listTeams();

	/** [setTeam] */
	void setTeam(String channelAddress, String teamAddress);

	/** [restoreConfigToDevice] */
	void restoreConfigToDevice(String address);

	/** [clearConfigCache] */
	void clearConfigCache(String address);

	/** [rssiInfo] */
	RpcStruct rssiInfo();

	/** [updateFirmware] */
	boolean updateFirmware(String device);

	/** [refreshDeployedDeviceFirmwareList] rereads the available device firmware */
	void refreshDeployedDeviceFirmwareList();

	/** [installFirmware] installs the available firmware on a device */
	boolean installFirmware(String device);

	/** [getLinkPeers] */
	String[] getLinkPeers(String address);

	/** [logLevel] without argument */
	int getLogLevel();

	/** [logLevel] with argument */
	void setLogLevel(int level);

	/** [reportValueUsage] tells the server that the central uses a value (creates the central link) */
	boolean reportValueUsage(String address, String valueId, Integer refCounter);

	/** [setBidcosInterface] */
	void setBidcosInterface(String deviceAddress, String interfaceAddress, Boolean roaming);

	/** [listBidcosInterfaces] describes the radio interfaces (access points) */
	InterfaceInfo[] listBidcosInterfaces();

	/** [getServiceMessages] the pending service messages as [address, key, value] triples */
	Object[][] getServiceMessages();

	/** [getVersion] the interface version */
	String getVersion();

	/** [setInterfaceClock] */
	boolean setInterfaceClock(int utcSeconds, int offsetMinutes);

	/** [replaceDevice] */
	boolean replaceDevice(String oldDeviceAddress, String newDeviceAddress);

	/** [listReplaceableDevices] with replace level */
	DeviceDescription[] listReplaceableDevices(String addressNewDevice, int deviceReplaceLevel);

	/** [listReplaceableDevices] */
	DeviceDescription[] listReplaceableDevices(String newDeviceAddress);

	/** [ping] makes the server send a PONG event with the caller id to the central */
	boolean ping(String callerID);
}
