/*
 * Serves the legacy BidCoS-style RPC interface by turning each annotated call into a request to
 * the backend over the vert.x event bus, using the DeviceUtil and AccessPointUtil helpers. Calls
 * that need a backend answer follow one pattern. Each takes a fresh request ID and registers a
 * ShareableResponseQueue under that ID in a vert.x shared map, so the reply can be matched to it.
 * It then sends the request carrying the ID, blocks on the queue for up to the configured timeout,
 * and removes the map entry afterwards. Backend exceptions and unsuccessful responses are turned
 * into RPC remote exceptions by NotificationUtil. The callback URL to interface-id table is filled
 * both by startReinitialization and by init calls.
 */
package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.AccessPointUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyEventBusUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.NotificationUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.ShareableResponseQueue;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.InterfaceInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.NotImplementedException;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

public class LegacyServiceHandler implements IServiceApi {

	/**
	 * Loopback address that registerCallback replaces with the configured replacement before
	 * storing or announcing a callback URL.
	 */
	private static final String LOCAL_URL = "127.0.0.1";
	private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(LegacyServiceHandler.class);
	private final Map<String, String> urlInterfaceIds = new HashMap<>();
	private final Vertx vertx;
	/**
	 * Timeout in seconds for every blocking wait on a response queue, because each poll passes
	 * TimeUnit.SECONDS.
	 */
	private final long responseTimeout;
	private final String localReplacementURL;
	/**
	 * Shared-data map from request ID to the queue a waiting call blocks on; entries live only
	 * while a call waits and are removed in finally blocks.
	 */
	private ConcurrentSharedMap<Integer, ShareableResponseQueue> queueMap;
	/**
	 * Counter behind getNextRequestID; because it is incremented before use, the first ID handed
	 * out is 2.
	 */
	private int lastRequestID = 1;

	public LegacyServiceHandler(Vertx vertx, long responseTimeout, String localReplacementUrl) {
		this.vertx = vertx;
		this.responseTimeout = responseTimeout;
		this.localReplacementURL = localReplacementUrl;
		// The map is looked up by the fixed name "legacy.response.queue", so every user of that
		// name on this Vertx instance sees the same entries.
		queueMap = this.vertx.sharedData().getMap("legacy.response.queue");
	}

	/**
	 * Asks the interface-registration handler for the stored legacy interfaces and fills
	 * urlInterfaceIds asynchronously once the reply arrives; the method returns before that
	 * happens.
	 */
	public void startReinitialization() {
		JsonObject jsonObject = LegacyEventBusUtil.createLoadLegacyInterfaces();
		// the answer maps the URL of each central loaded from the handler file to its interface id
		vertx.eventBus().send("legacy.interface.registration", jsonObject, (Message<JsonObject> loaded) -> {
			// Each field of the reply is a URL whose value is the interface id; existing entries
			// are overwritten and none are removed.
			for (String url : loaded.body().getFieldNames())
				urlInterfaceIds.put(url, loaded.body().getString(url));
		});
	}

	@Override
	@RpcMethod("init")
	public void registerCallback(String url, String interfaceId) {
		log.info("(un)registerCallback on LegacyServiceHandler called from url: " + url);
		String httpUrl = getUrlAshttpUrl(url);
		if(httpUrl.contains(LOCAL_URL))
		{
			httpUrl = httpUrl.replaceAll(LOCAL_URL, localReplacementURL);
		}
		// Registering again with the same URL replaces the stored id locally and sends a new add
		// message.
		if(interfaceId != null && !interfaceId.isEmpty()) {
			urlInterfaceIds.put(httpUrl, interfaceId);
			JsonObject jsonObject = LegacyEventBusUtil.createAddLegacyInterface(interfaceId, httpUrl);
			vertx.eventBus().send("legacy.interface.registration", jsonObject);
		}
		else
		{
			//remove listener
			String oldInterfaceId = urlInterfaceIds.get(httpUrl);
			// Unregistering a URL that was never registered does nothing and sends no message.
			if(oldInterfaceId != null)
			{
				log.info("Removed InterfaceId: " + oldInterfaceId);
				urlInterfaceIds.remove(httpUrl);
				JsonObject jsonObject = LegacyEventBusUtil.createRemoveLegacyInterface(oldInterfaceId);
				vertx.eventBus().send("legacy.interface.registration", jsonObject);
			}
		}
	}

	@Override
	@RpcMethod("listDevices")
	public DeviceDescription[] listDevices() {
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: listDevices called");
			List<DeviceDescription> devices = DeviceUtil.listDevices(vertx);
			DeviceDescription[] devicesArray = new DeviceDescription[devices.size()];
			return devices.toArray(devicesArray);
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, device list could not be retrieved");
			throw NotificationUtil.getRpcRemoteException(e);
		}
	}

	@Override
	@RpcMethod("getDeviceDescription")
	public DeviceDescription getDeviceDescription(String address) {
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: getDeviceDescription called " + address);
			List<DeviceDescription> devices = DeviceUtil.getDeviceDescriptions(address, vertx);
			for(DeviceDescription deviceDescription : devices) {
				if(deviceDescription.getAddress().equals(address)) {
					return deviceDescription;
				}
			}
			return null;
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		}
	}

	@Override
	@RpcMethod("getParamsetDescription")
	public RpcStruct getParamsetDescription(String address, String paramSetType) {
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: getParamsetDescription called " + address + " -> " + paramSetType);
			return DeviceUtil.getParamsetDescription(address, paramSetType, this.vertx);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		}
	}

	@Override
	@RpcMethod("getParamsetId")
	public String getParameterSetId(String address, String type) {
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: getParamsetId called " + address + " -> " + type);
			return DeviceUtil.getParamsetID(address, type, this.vertx);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		}
	}

	@Override
	@RpcMethod("getParamset")
	public RpcStruct getParameterSet(String address, String paramSetType, Integer mode) {
		// The ID is taken outside the try so the finally block can always remove the queue
		// registered under it.
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: getParamset called for address {}; paramSetType: {}; requestId: {}", address, paramSetType, requestID);

			ShareableResponseQueue q = new ShareableResponseQueue();
			// The queue is registered before the request is sent, so a response arriving
			// immediately already has somewhere to go.
			queueMap.put(requestID, q);
			// A null mode counts as 0; only mode 1 selects the undefined-value conversion below,
			// and any other value uses convertValues.
			int internalMode = 0;
			if (mode != null)
				internalMode = mode;

			DeviceUtil.getParameterSet(address, paramSetType, requestID, this.vertx);
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
			// SERVICE answers can arrive as several RESPONSE_SERVICE_DATA parts followed by a
			// RESPONSE_SERVICE_DATA_FINISHED part. For example, parts {A:1,B:2} and {B:3} followed
			// by a finished part {C:4} give {A:1,B:3,C:4}, because later parts overwrite earlier
			// fields of the same name.
			if (paramSetType.equals("SERVICE")
					&& NotificationUtil.getNotificationType(result) == BackendNotificationType.RESPONSE_SERVICE_DATA) {
				// service data arrives in several parts, merge them into one value set
				JsonObject deviceValues = new JsonObject();
				// Each part is consumed and the queue is polled again, so the loop ends on the
				// first result that is not a data part.
				while (NotificationUtil.getNotificationType(result) == BackendNotificationType.RESPONSE_SERVICE_DATA) {
					JsonObject partValues = result.getObject("device.parameters.values");
					for (String field : partValues.getFieldNames()) {
						deviceValues.putValue(field, partValues.getField(field));
					}
					result = q.poll(responseTimeout, TimeUnit.SECONDS);
				}
				// Only a finished part causes the merged set to replace the result's values; any
				// other closing result is passed on unchanged and the merged parts are discarded.
				if (NotificationUtil.getNotificationType(result) == BackendNotificationType.RESPONSE_SERVICE_DATA_FINISHED) {
					JsonObject partValues = result.getObject("device.parameters.values");
					for (String field : partValues.getFieldNames()) {
						deviceValues.putValue(field, partValues.getField(field));
					}
					result.putObject("device.parameters.values", deviceValues);
				}
			}

			// The result is checked only after the merge, so a failed final part still raises an
			// RPC exception built from that result.
			if (NotificationUtil.isResponseSuccessfull(result)) {
				RpcStruct values = NotificationUtil.getParameterset(result);
				RpcStruct convertedValues = null;
				if (internalMode == 1)
					convertedValues = DeviceUtil.getUndefinedValueParamset(address, paramSetType, values, this.vertx);
				else
					convertedValues = DeviceUtil.convertValues(address, paramSetType, values, this.vertx);
				// Channel index 0 is the device itself; its VALUES get an extra CONFIG_PENDING
				// entry that is true when either the device configuration or the link
				// configuration is pending.
				if (paramSetType.equals("VALUES") && DeviceUtil.getChannelIndex(address) == 0) {
					// device, add special status values
					log.trace("add special status values");
					IDevice device = DeviceUtil.getDevice(address, this.vertx);
					boolean pending = device.isDeviceConfigPending() | device.isLinkConfigPending();
					convertedValues.put("CONFIG_PENDING", new Boolean(pending));
				}
				return convertedValues;
			} else {
				throw NotificationUtil.getRpcRemoteException(result);
			}
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, device value could not be set");
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			// Removing the entry in finally keeps the shared map free of queues for calls that
			// failed, timed out or were interrupted.
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("putParamset")
	public void putParameterSet(String address, String parameterSetType, RpcStruct parameterSet) {
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: putParamset called for address: {}; paramSetType: {}; requestId: {}", address, parameterSetType, requestID);

			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);
			DeviceUtil.putParameterSet(address, parameterSetType, parameterSet, requestID, this.vertx);
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);

			if (!NotificationUtil.isResponseSuccessfull(result)) {
				// For every type except VALUES (case-insensitive), a transmission-pending result
				// becomes the dedicated pending exception; VALUES failures always use the generic
				// exception built from the result.
				if (!"VALUES".equalsIgnoreCase(parameterSetType)) { // special handling for all types except VALUES
					if (NotificationUtil.isTransmissionPendingResult(result))
						throw NotificationUtil.createTransmissionPendingRpcRemoteException();
					else
						throw NotificationUtil.getRpcRemoteException(result);
				} else {
					throw NotificationUtil.getRpcRemoteException(result);
				}
			}
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, device value could not be set");
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("getValue")
	public Object getValue(String address, String key, Integer mode) {
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: getValue called " + address + " -> " + key);
			int internalMode = 0;
			if (mode != null)
				internalMode = mode;

			return DeviceUtil.getValue(address, key, internalMode, this.vertx);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		}
	}

	@Override
	@RpcMethod("setValue")
	public void setValue(String address, String value_key, Object value) {
		// Follows the same request and response sequence as putParameterSet, but every
		// unsuccessful result raises the generic exception with no pending case.
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: setValue called for address: {}; value_key: {}; requestID: {}", address, value_key, requestID);

			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);
			DeviceUtil.setValue(address, value_key, value, requestID, this.vertx);
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);

			if (!NotificationUtil.isResponseSuccessfull(result)) {
				throw NotificationUtil.getRpcRemoteException(result);
			}
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, device value could not be set");
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("getLinks")
	public LinkInfo[] getLinks(String address, Integer flags) {
		// With no flags no request is ever made, so the finally block then removes -1, a value
		// getNextRequestID never returns.
		int requestID = -1;
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: getLinks called " + address + " -> " + flags);
			int internalFlags = 0;
			if (flags != null)
				internalFlags = flags;

			// The raw flags, possibly null, are passed to DeviceUtil, while the null-safe copy in
			// internalFlags decides the enrichment below.
			LinkInfo[] links = null;
			if (address == null || address.isEmpty()) {
				links = DeviceUtil.getAllLinks(flags, this.vertx);// get all links
			} else {
				links = DeviceUtil.getLinks(address, flags, this.vertx);
			}

			// Flags 6, for example, set bits 2 and 4, so each link costs two backend round-trips,
			// one after the other.
			if (internalFlags != 0) {// only if some flags set
				for (int i = 0; i < links.length; i++) {
					if ((internalFlags & 2) != 0) { // get sender paramset
						// Every parameter-set fetch takes its own ID, and its queue is removed
						// right after the poll, because the finally block only covers the most
						// recent ID.
						requestID = getNextRequestID();
						if (log.isTraceEnabled())
							log.trace("RPCMethod: getLinks: get Sender parameter set for address {}; flags: {}; requestID: {} ", address, flags, requestID);

						ShareableResponseQueue q = new ShareableResponseQueue();
						queueMap.put(requestID, q);
						// The sender's parameter set is requested with the receiver as peer; the
						// receiver branch below swaps the two.
						DeviceUtil.getParameterSet(links[i].getSender(), links[i].getReceiver(), requestID, this.vertx);
						JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
						queueMap.remove(requestID);

						if (NotificationUtil.isResponseSuccessfull(result)) {
							links[i].setSenderParameter(NotificationUtil.getParameterset(result));
						} else {
							// One failed fetch aborts the whole call, so links already enriched
							// are not returned.
							throw NotificationUtil.getRpcRemoteException(result);
						}
					}
					if ((internalFlags & 4) != 0) { // get receiver paramset
						requestID = getNextRequestID();
						if (log.isTraceEnabled())
							log.trace("RPCMethod: getLinks: get Receiver parameter set for address {}; flags: {}; requestID: {} ", address, flags, requestID);

						ShareableResponseQueue q = new ShareableResponseQueue();
						queueMap.put(requestID, q);
						DeviceUtil.getParameterSet(links[i].getReceiver(), links[i].getSender(), requestID, this.vertx);
						JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);
						queueMap.remove(requestID);

						if (NotificationUtil.isResponseSuccessfull(result)) {
							links[i].setReceiverParameter(NotificationUtil.getParameterset(result));
						} else {
							throw NotificationUtil.getRpcRemoteException(result);
						}
					}
					// Descriptions are chosen by exact address match as in getDeviceDescription;
					// if none matches, the link keeps no description.
					if ((internalFlags & 8) != 0) { // get sender description
						List<DeviceDescription> devices = DeviceUtil.getDeviceDescriptions(links[i].getSender(), this.vertx);
						for(DeviceDescription deviceDescription : devices) {
							if(deviceDescription.getAddress().equals(links[i].getSender())) {
								links[i].setSenderDesription(deviceDescription);
								break;
							}
						}
					}
					if ((internalFlags & 0x10) != 0) { // get receiver description
						List<DeviceDescription> devices = DeviceUtil.getDeviceDescriptions(links[i].getReceiver(), this.vertx);
						for(DeviceDescription deviceDescription : devices) {
							if(deviceDescription.getAddress().equals(links[i].getReceiver())) {
								links[i].setReceiverDesription(deviceDescription);
								break;
							}
						}
					}
				}
			}
			return links;
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, links could not be retrieved");
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("addLink")
	public void addLink(String sender, String receiver, String name, String description) {
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: addLink called for sender {}; receiver {}; requestID: {}", sender, receiver, requestID);

			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);
			DeviceUtil.addLink(sender, receiver, name, description, requestID, this.vertx);
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);

			if (NotificationUtil.isResponseSuccessfull(result)) {
				DeviceUtil.setLinkInfo(sender, receiver, name, description);
			} else {
				// A transmission-pending result gets its own exception, so callers can tell a
				// pending link from a failed one.
				if (NotificationUtil.isTransmissionPendingResult(result))
					throw NotificationUtil.createTransmissionPendingRpcRemoteException();
				else
					throw NotificationUtil.getRpcRemoteException(result);
			}
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, device link could not be created");
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("removeLink")
	public void removeLink(String sender, String receiver) {
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: removeLink called for sender: {}; receiver: {}; requestID: {}", sender, receiver, requestID);

			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);
			DeviceUtil.removeLink(sender, receiver, requestID, this.vertx);
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);

			if (!NotificationUtil.isResponseSuccessfull(result)) {
				if (NotificationUtil.isTransmissionPendingResult(result))
					throw NotificationUtil.createTransmissionPendingRpcRemoteException();
				else
					throw NotificationUtil.getRpcRemoteException(result);
			}
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, device link could not be removed");
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("setLinkInfo")
	public void setLinkInfo(String sender, String receiver, String name, String description) {
		if (log.isTraceEnabled())
			log.trace("RPCMethod: setLinkInfo called " + sender + " <-> " + receiver);
		DeviceUtil.setLinkInfo(sender, receiver, name, description);
	}

	@Override
	@RpcMethod("getLinkInfo")
	public LinkShortInfo getLinkInfo(String sender, String receiver) {
		if (log.isTraceEnabled())
			log.trace("RPCMethod: getLinkInfo called " + sender + " <-> " + receiver);
		return DeviceUtil.getLinkInfo(sender, receiver);
	}

	@Override
	@RpcMethod("activateLinkParamset")
	public void activateLinkParameterSet(String address, String peerAddress, Boolean longPress) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("activateLinkParamset"));
	}

	@Override
	@RpcMethod("determineParameter")
	public void determineParameter(String address, String paramsetKey, String parameterId) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("determineParameter"));
	}

	@Override
	@RpcMethod("deleteDevice")
	public void deleteDevice(String address, Integer flags) {
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: deleteDevice called " + address + " -> " + flags);
			doDeleteDevice(address, flags, true);
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, device link could not be removed");
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		}
	}

	/**
	 * Sends one exclusion request and waits for its result. On failure with flag bit 2 set, it
	 * retries once without sending the exclusion. For example, flags 2 with both attempts failing
	 * raise the delete exception from the second result, while null or 0 flags raise it after the
	 * first.
	 */
	private void doDeleteDevice(String address, Integer flags, boolean sendExclude)
			throws AccessPointNotFoundException, InterruptedException, DeviceNotFoundException {
		int requestID = getNextRequestID();
		if (log.isTraceEnabled())
			log.trace("RPCMethod: doDeleteDevice called for address: {}; flags: {}; sendExclude: {}; requestID: {}", address, flags, sendExclude, requestID);

		ShareableResponseQueue q = new ShareableResponseQueue();
		queueMap.put(requestID, q);
		JsonObject result;
		// The entry is removed before the result is evaluated, so a retry registers its own fresh
		// ID and never shares a queue with the first attempt.
		try {
			DeviceUtil.excludeDevice(address, flags, requestID, this.vertx, sendExclude);
			result = q.poll(responseTimeout, TimeUnit.SECONDS);
		} finally {
			queueMap.remove(requestID);
		}

		// handle result
		if (NotificationUtil.isResponseSuccessfull(result)) {
			return; // all OK, nothing has to be done
		} else {
			// The retry passes sendExclude false, which leads only to the throwing branch, so
			// recursion is at most one level deep.
			if (sendExclude) {
				if (flags != null && (flags & 2) != 0) {
					// delete was not successful, retry deleting the device without sending the exclusion to it
					doDeleteDevice(address, flags, false);
					return;
				} else {
					throw NotificationUtil.createDeleteDeviceRpcRemoteException(result);
				}
			} else {
				// the delete failed even without an attempt to send the device exclusion
				throw NotificationUtil.createDeleteDeviceRpcRemoteException(result);
			}
		}
	}

	@Override
	@RpcMethod("abortDeleteDevice")
	public void abortDeleteDevice(String address) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("abortDeleteDevice"));
	}

	@Override
	@RpcMethod("setInstallMode")
	public void setInstallMode(Boolean on, Integer time, String address) {
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: setInstallMode called " + address + " -> " + time);
			int internalTime = 60;
			if (time != null)
				internalTime = time;

			AccessPointUtil.setInclusionMode(on, internalTime, address, this.vertx);
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, install mode could not be set");
			throw NotificationUtil.getRpcRemoteException(e);
		}
	}

	@Override
	@RpcMethod("setInstallModeWithWhitelist")
	public void setInstallModeWithWhitelist(Boolean on, Integer time, RpcStruct[] whitelistValues) {
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: setInstallMode called " + whitelistValues + " -> " + time);
			int internalTime = 60;
			if (time != null)
				internalTime = time;
			AccessPointUtil.setInclusionMode(on, internalTime, whitelistValues, this.vertx);
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, install mode could not be set");
			throw NotificationUtil.getRpcRemoteException(e);
		}
	}

	@Override
	@RpcMethod("getInstallMode")
	public int getInstallMode() {
		if (log.isTraceEnabled())
			log.trace("RPCMethod: getInstallMode called");
		try {
			return AccessPointUtil.getInclusionMode(this.vertx);
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, install mode could not be set");
			throw NotificationUtil.getRpcRemoteException(e);
		}
	}

	@Override
	@RpcMethod("getKeyMismatchDevice")
	public String getKeyMissmatchDevice(boolean reset) {
		return "";
	}

	@Override
	@RpcMethod("setTempKey")
	public void setTempKey(String passPhrase) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("setTempKey"));
	}

	@Override
	@RpcMethod("addDevice")
	public DeviceDescription addDevice(String serialNumber) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("addDevice"));
	}

	@Override
	@RpcMethod("searchDevices")
	public int countNewDevices() {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("searchDevices"));
	}

	@Override
	@RpcMethod("changeKey")
	public void changeKey(String passPhrase) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("changeKey"));
	}

	@Override
	@RpcMethod("listTeams")
	public DeviceDescription[] listTeams() {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("listTeams"));
	}

	@Override
	@RpcMethod("setTeam")
	public void setTeam(String channelAddress, String teamAddress) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("setTeam"));
	}

	@Override
	@RpcMethod("restoreConfigToDevice")
	public void restoreConfigToDevice(String address) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("restoreConfigToDevice"));
	}

	@Override
	@RpcMethod("clearConfigCache")
	public void clearConfigCache(String address) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("clearConfigCache"));
	}

	@Override
	@RpcMethod("rssiInfo")
	public RpcStruct rssiInfo() {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("rssiInfo"));
	}

	@Override
	@RpcMethod("updateFirmware")
	public boolean updateFirmware(String device) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("updateFirmware"));
	}

	@Override
	@RpcMethod("refreshDeployedDeviceFirmwareList")
	public void refreshDeployedDeviceFirmwareList() {
		FirmwareLoaderBaseCommandDTO initDto = new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL);
		vertx.eventBus().send("firmware.update.loader.command", initDto.toJson());
	}

	@Override
	@RpcMethod("installFirmware")
	public boolean installFirmware(String device) {
		// The ID is taken before the installability check, so the finally block may remove an ID
		// that was never registered.
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: installFirmware called for device: {}; requestID: {}", device, requestID);

			if (!DeviceUtil.isUpdateInstallable(device, vertx))
				return false;

			// prepare request
			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);

			// do request and wait for response
			DeviceUtil.installUpdate(device, requestID, this.vertx);
			JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);

			// handle result
			if (NotificationUtil.isResponseSuccessfull(result)) {
				return true; // all OK
			} else {
				if (DeviceUtil.isDeviceNonPermanentListener(device, vertx)) {
					if (NotificationUtil.isTransmissionPendingResult(result))
						throw NotificationUtil.createTransmissionPendingRpcRemoteException();
					else
						return false;
				} else {
					return false;
				}
			}
		} catch (DeviceNotFoundException e) {
			log.trace("No device known, the update could not be installed");
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, the update could not be installed");
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("getLinkPeers")
	public String[] getLinkPeers(String address) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("getLinkPeers"));
	}

	@Override
	@RpcMethod("logLevel")
	public int getLogLevel() {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("logLevel"));
	}

	@Override
	@RpcMethod("logLevel")
	public void setLogLevel(int level) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("logLevel"));
	}

	@Override
	@RpcMethod("reportValueUsage")
	public boolean reportValueUsage(String address, String valueId, Integer refCounter) {
		int requestID = getNextRequestID();
		try {
			if (log.isTraceEnabled())
				log.trace("RPCMethod: reportValueUsage called " + address);

			// prepare request
			ShareableResponseQueue q = new ShareableResponseQueue();
			queueMap.put(requestID, q);

			// do request and wait for response
			boolean waitForResponse = DeviceUtil.createCentralLink(address, requestID, this.vertx);
			if (waitForResponse) {
				JsonObject result = q.poll(responseTimeout, TimeUnit.SECONDS);

				if (NotificationUtil.isResponseSuccessfull(result)) {
					return true;
				} else {
					// Same pending-versus-failure split as addLink and removeLink.
					if (NotificationUtil.isTransmissionPendingResult(result))
						throw NotificationUtil.createTransmissionPendingRpcRemoteException();
					else
						throw NotificationUtil.getRpcRemoteException(result);
				}
			} else { // all OK, nothing has to be done
				return true;
			}
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, device link could not be removed");
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (DeviceNotFoundException e) {
			log.trace("No device known with that address");
			throw NotificationUtil.getRpcRemoteException(e);
		} catch (InterruptedException e) {
			log.trace("The waiting for the answer was interrupted", e);
			throw NotificationUtil.getRpcRemoteException(e);
		} finally {
			queueMap.remove(requestID);
		}
	}

	@Override
	@RpcMethod("setBidcosInterface")
	public void setBidcosInterface(String deviceAddress, String interfaceAddress, Boolean roaming) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("setBidcosInterface"));
	}

	@Override
	@RpcMethod("listBidcosInterfaces")
	public InterfaceInfo[] listBidcosInterfaces() {
		try {
			return AccessPointUtil.getInterfaceInfo(this.vertx);
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, the interface list could not be retrieved");
			throw NotificationUtil.getRpcRemoteException(e);
		}
	}

	@Override
	@RpcMethod("getServiceMessages")
	public Object[][] getServiceMessages() {
		log.trace("call getServiceMessages");
		return DeviceUtil.getServiceMessages(this.vertx);
	}

	@Override
	@RpcMethod("getVersion")
	public String getVersion() {

		return "1.0.8";
	}

	@Override
	@RpcMethod("setInterfaceClock")
	public boolean setInterfaceClock(int utcSeconds, int offsetMinutes) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("setInterfaceClock"));
	}

	@Override
	@RpcMethod("replaceDevice")
	public boolean replaceDevice(String oldDeviceAddress, String newDeviceAddress) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("replaceDevice"));
	}

	@Override
	@RpcMethod("listReplaceableDevices")
	public DeviceDescription[] listReplaceableDevices(String addressNewDevice, int deviceReplaceLevel) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("listReplaceableDevices"));
	}

	@Override
	@RpcMethod("listReplaceableDevices")
	public DeviceDescription[] listReplaceableDevices(String newDeviceAddress) {
		throw NotificationUtil.getRpcRemoteException(new NotImplementedException("listReplaceableDevices"));
	}

	@Override
	@RpcMethod("ping")
	public boolean ping(String callerID) {
		try {
			AccessPointUtil.sendPong(this.vertx, callerID, getNextRequestID());
			return true;
		} catch (AccessPointNotFoundException e) {
			log.trace("No access point known, the pong could not be sent");
			return false;
		}
	}

	private String getUrlAshttpUrl(String url) {
		String httpUrl = "http://";
		String[] urlParts = url.split("//");
		if (urlParts.length == 2)
			httpUrl += urlParts[1];
		else
			httpUrl += url;
		return httpUrl;
	}


	/**
	 * IDs start at 2 and count up; on overflow Integer.MAX_VALUE + 1 wraps to a negative value,
	 * which is reset to 1, so the result is never below 1.
	 */
	private int getNextRequestID() {
		this.lastRequestID++;
		if (this.lastRequestID <= 0) {
			this.lastRequestID = 1;
		}
		return this.lastRequestID;
	}


}
