/*
 * Relays device notifications from the backend, and central device commands, to every registered
 * legacy RPC interface client as a Vert.x event-bus verticle. The handle method decodes each
 * message, drops those whose caller id does not qualify, and dispatches by notification type. Each
 * type's handler loops over backendClients and starts a new thread per client, or per parameter,
 * that makes the RPC call; success resets that client's retry count and an RpcIOException
 * increments it. Clients whose count has passed the limit are collected during dispatch, then
 * removed, and the interface initializer is told to save the client list. deviceAddresses caches
 * each device's legacy addresses so that later exclusion can name them; it is seeded at start and
 * refreshed on include and re-include.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.platform.Verticle;

@WaitForCondition("persistent.data.loaded")
public class LegacyNotificationHandler extends Verticle implements Handler<Message<JsonObject>> {

	/**
	 * Caller id accepted by handle, alongside "event" and "pending"; notifications with any other
	 * caller id are dropped unless they are central device commands.
	 */
	public static final String CALLER_ID_LEGACY = "legacy";

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyNotificationHandler.class);

	/**
	 * Keyed by interface ID, the same ID passed as the first argument of every RPC call; entries
	 * are removed only in handle, after a dispatch has flagged them dead.
	 */
	private final Map<String, LegacyBackendClient> backendClients = new HashMap<String, LegacyBackendClient>();
	/**
	 * Maps a device ID to the legacy addresses of the device and its channels, in the order
	 * DeviceUtil returns the descriptions; handleDeviceExcluded reads this to tell clients what to
	 * delete.
	 */
	private final Map<String, String[]> deviceAddresses = new HashMap<String, String[]>();

	private InterfaceInitializer interfaceInitializer;

	/**
	 * Retry limit from config key "maxRetry" (default 10); a client is dead only once its count is
	 * strictly greater, so with 10 it takes 11 counted failures.
	 */
	private int maxNotificationRetryCounter;
	/**
	 * Read in the constructor from ServiceProperties (default TRUE); when false, isClientDead
	 * never reports a client as dead, so clients are never removed for failures.
	 */
	private final Boolean removeUnreachableClients;

	/**
	 * When true, status data carrying more than one parameter goes to each client as a single
	 * multicall instead of one event call per parameter.
	 */
	private boolean multicallEnabled = false;

	/**
	 * Shared-data map from request ID to the queue of whoever is waiting for that response; filled
	 * in start from "legacy.response.queue".
	 */
	private ConcurrentSharedMap<Integer, ShareableResponseQueue> queueMap;


	public LegacyNotificationHandler() {

		super();

		logger.debug("LegacyNotificationHandler constructor");

		// Read here rather than in start, which is why this field can be final while the
		// config-based settings are assigned later.
		this.removeUnreachableClients = ServiceProperties.getBool("Legacy.RemoveUnreachableClients", Boolean.TRUE);
	}
	
	@Override
	public void start() {

		super.start();

		final JsonObject config = getContainer().config();
		final String encoding = config.getString("Legacy.Encoding", "UTF-8");

		this.maxNotificationRetryCounter = config.getInteger("maxRetry", 10);

		// The ServiceProperties key "Legacy.HandlersFilename", when present, overrides both the
		// config value and the default path.
		String handlerFile = config.getString("handlerFile", "/var/LegacyService.handlers");
		if (ServiceProperties.has("Legacy.HandlersFilename")) {
			handlerFile = ServiceProperties.get("Legacy.HandlersFilename");
		}
		
		this.multicallEnabled = config.getBoolean("multicallEnabled", true);

		// The initializer is handed the same backendClients and deviceAddresses maps this verticle
		// reads, plus the encoding and handler file; it is what saveClients is later called on.
		this.interfaceInitializer = new InterfaceInitializer(backendClients, deviceAddresses, encoding, handlerFile, this.getVertx());

		// register handler
		logger.debug("LegacyNotificationHandler start");
		// This verticle handles both backend notifications and central device commands; interface
		// registration messages go to the initializer instead.
		this.getVertx().eventBus().registerHandler("backend.notification.hmip", this);
		this.getVertx().eventBus().registerHandler("central.device.command.subsystems", this);
		this.getVertx().eventBus().registerHandler("legacy.interface.registration", interfaceInitializer);

		this.queueMap = this.getVertx().sharedData().getMap("legacy.response.queue");

		initDeviceAddressList();

	}

	/**
	 * A device that cannot be resolved is skipped; the devices after it still get their addresses.
	 */
	private void initDeviceAddressList() {

		// Each key is a device ID; only the keys are used here, and DeviceUtil resolves the
		// descriptions from the ID.
		ConcurrentSharedMap<String, ShareableHMIPDevice> deviceMap = this.getVertx().sharedData().getMap("devicemanagement.hmip.devices");

		for (String deviceID : deviceMap.keySet()) {
			List<DeviceDescription> newDevicesAndChannels;
			try {
				newDevicesAndChannels = DeviceUtil.getDeviceDescriptionsByID(deviceID, this.getVertx());
			} catch (DeviceNotFoundException e) {
				logger.debug("Error on initializing device address map", e);
				continue;
			}

			// The array holds one address per description, so a device with three channels and
			// itself yields four entries in DeviceUtil's order.
			String[] legacyDeviceAddresses = new String[newDevicesAndChannels.size()];

			for (int i = 0; i < newDevicesAndChannels.size(); i++) {
				legacyDeviceAddresses[i] = newDevicesAndChannels.get(i).getAddress();
			}
			this.deviceAddresses.put(deviceID, legacyDeviceAddresses);
		}
	}

	@Override
	public void handle(final Message<JsonObject> message) {

		//extract the message body
		INotificationDTO notificationDTO = new BaseNotificationDTO();
		// The body is decoded twice: first into a base DTO just to learn the notification type,
		// then into the type-specific DTO that the type supplies, so that the casts in the switch
		// below hold.
		notificationDTO.init(message.body());
		notificationDTO = notificationDTO.getNotificationType().getNotificationDTO();
		notificationDTO.init(message.body());

		if (logger.isTraceEnabled()) {
			logger.trace(notificationDTO.getNotificationType() + " : " + message.body().toString());
		}

		// Because && binds tighter than ||, this returns when the caller id is null, or when it is
		// none of "legacy", "event" or "pending" and the type is not CENTRAL_DEVICE_COMMAND; a
		// central command with a null caller id is also dropped.
		if ((notificationDTO.getCallerId() == null)
				|| (!notificationDTO.getCallerId().equals(CALLER_ID_LEGACY)
						&& !notificationDTO.getCallerId().equals("event")
						&& !notificationDTO.getCallerId().equals("pending"))
						&& notificationDTO.getNotificationType() != BackendNotificationType.CENTRAL_DEVICE_COMMAND) {
			return;
		}

		// Collected by the type handlers, since removing from backendClients while iterating its
		// keySet would make the HashMap iterator fail; the removal happens after the switch.
		final List<String> deadBackends = new ArrayList<String>();
		switch (notificationDTO.getNotificationType()) {

		case DEVICE_EXCLUDED:
			handleDeviceExcluded(((DeviceNotificationDTO) notificationDTO).getDeviceId(), deadBackends);
			break;
		case DEVICE_INCLUDED:
			// A single include notification may carry several devices; each is resolved and
			// announced separately, and the same dead interface can be added once per device.
			for (DeviceDTO deviceDTO : ((AccessPointDevicesNotificationDTO) notificationDTO).getDeviceDTOs()) {
				handleDeviceIncluded(deviceDTO.getDeviceId(), deadBackends);
			}
			break;
		case DEVICE_REINCLUDED:
			for (DeviceDTO deviceDTO : ((AccessPointDevicesNotificationDTO) notificationDTO).getDeviceDTOs()) {
				handleDeviceReIncluded(deviceDTO.getDeviceId(), deadBackends);
			}
			break;
		case RECEIVED_STATUS_DATA:
			// A non-negative request ID means someone waits for this response, so the raw body is
			// queued for them first; the status values are still forwarded to the clients
			// afterwards.
			if (notificationDTO.getRequestId() >= 0) {
				tryToInformInitiator(message, notificationDTO.getRequestId());
			}
			handleReceivedStatusData((DeviceChannelValuesNotificationDTO) notificationDTO, deadBackends);
			break;
		case DEVICE_READY_FOR_UPDATE:
			handleDeviceReadyForUpdate(message.body().getArray("list.device"), deadBackends);
			break;
		case DUTY_CYCLE_EVENT:
			handleDutyCycleEvent(message.body().getString("accesspoint.id"), message.body().getNumber("accesspoint.dutycycle"), deadBackends);
			break;
		case CENTRAL_DEVICE_COMMAND:
			handleCentralDeviceCommand((CentralDeviceCommandNotificationDTO) notificationDTO, deadBackends);
			break;
		default:
			// Types without their own handler only reach a waiting initiator, if any; nothing is
			// sent to the clients.
			if (notificationDTO.getRequestId() >= 0) {
				tryToInformInitiator(message, notificationDTO.getRequestId());
			}
			break;
		}
		
		// Removal happens only if some handler flagged a client; saveClients runs once per message
		// however many interfaces were removed.
		if (deadBackends.size() > 0) {
			for (String interfaceID : deadBackends) {
				final LegacyBackendClient client = this.backendClients.remove(interfaceID);
				// the same interface may be listed more than once (e.g. several included devices)
				if (client != null) {
					logger.warn("Remove interface: " + interfaceID + " http URL: " + client.getHttpURL()  + " from client list because of communication problem");
				}
			}
			interfaceInitializer.saveClients();
		}
	}


	/**
	 * Sends the access point's duty cycle as an event with value key "DUTY_CYCLE" to every live
	 * client, one thread per client. When "Legacy.DiscardDutyCycleEvents" is true it returns
	 * before the loop, so dead clients are not collected either.
	 */
	private void handleDutyCycleEvent(final String accessPointID, final Number dutyCycleValue, final List<String> deadBackends){
		if(ServiceProperties.getBool("Legacy.DiscardDutyCycleEvents", false)){
			return;
		}
		for (final String interfaceID : this.backendClients.keySet()) {
			final LegacyBackendClient client = this.backendClients.get(interfaceID);
			// Deadness is judged from the retry count left by earlier calls; the threads started
			// here only change counts for the next notification, so removal always trails the
			// failures.
			if (isClientDead(client)) {
				deadBackends.add(interfaceID);
			} else {
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								client.event(interfaceID, accessPointID, "DUTY_CYCLE", dutyCycleValue);
								// Only an RpcIOException counts toward removal; a serialization
								// error leaves the retry count unchanged.
								client.resetRetryCount();
							} catch (RpcSerializationException e) {
								if (logger.isTraceEnabled()) {
									logger.trace("Could not parse data from interface: " + interfaceID, e);
								}
							} catch (RpcIOException e) {
								if (logger.isTraceEnabled()) {
									logger.trace("Could not reach interface: " + interfaceID, e);
								}
								client.incRetryCount();
							}
						}
					}).start();
			}
		}
	}	

	
	/**
	 * Reports firmware update status 1 for each device in the list, using its "device.id" entry,
	 * with one thread per live client that walks the whole list. Each device's call is tried on
	 * its own, so an unreachable client gains one retry count per device; a list of 5 adds 5 in a
	 * single notification.
	 */
	private void handleDeviceReadyForUpdate(final JsonArray diviceIds, final List<String> deadBackends){
		for (final String interfaceID : this.backendClients.keySet()) {
			final LegacyBackendClient client = this.backendClients.get(interfaceID);
			if (isClientDead(client)) {
				deadBackends.add(interfaceID);
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (Object jsonObj : diviceIds) {
							JsonObject obj = (JsonObject) jsonObj;
							String id = obj.getString("device.id");
							try {
								client.firmwareUpdateStatusChanged(interfaceID, id, 1);
								client.resetRetryCount();
							} catch (RpcSerializationException e) {
								if (logger.isTraceEnabled()) {
									logger.trace("Could not parse data from interface: " + interfaceID, e);
								}
							} catch (RpcIOException e) {
								if (logger.isTraceEnabled()) {
									logger.trace("Could not reach interface: " + interfaceID, e);
								}
								client.incRetryCount();
							}
						}
					}
				}).start();
			}
		}
	}	

	
	/**
	 * Returns true only when unreachable-client removal is enabled and the client's retry count
	 * exceeds the configured maximum; for example, with a maximum of 10 a count of 10 is still
	 * live and 11 is dead.
	 */
	private boolean isClientDead(final LegacyBackendClient client) {

		if (this.removeUnreachableClients && client.getRetryCount() > this.maxNotificationRetryCounter) {
			return true;
		}

		return false;
	}

	/**
	 * Looks up the response queue registered under the request ID and puts the message body into
	 * it; an unknown ID or an interrupted put is only logged at trace level, and the notification
	 * is still processed.
	 */
	private void tryToInformInitiator(final Message<JsonObject> message, final int responseID) {
		final ShareableResponseQueue responseQueue = this.queueMap.get(responseID);

		if (responseQueue != null) {
			try {
				responseQueue.put(message.body());
			} catch (InterruptedException e) {
				logger.trace("The response could not be added to the queue", e);
			}
		} else {
			logger.trace("No queue known for response ID: " + responseID);
		}
	}

	private void handleDeviceExcluded(final String deviceID, final List<String> deadBackends) {

		// Addresses are taken from the cache filled at start or on include, since they are sent to
		// the clients under deleteDevices; the cache entry itself is left in place.
		final String[] deletedDevicesAndChannels = this.deviceAddresses.get(deviceID);
		LinkUtil.removeAllLinkInfo(deviceID);

		for (final String interfaceID : this.backendClients.keySet()) {
			final LegacyBackendClient client = this.backendClients.get(interfaceID);

			if (isClientDead(client)) {
				deadBackends.add(interfaceID);
			} else {
				new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							client.deleteDevices(interfaceID, deletedDevicesAndChannels);
							client.resetRetryCount();
						} catch (RpcSerializationException e) {
							logger.trace("Could not parse data from interface: " + interfaceID, e);
						} catch (RpcIOException e) {
							logger.trace("Could not reach interface: " + interfaceID, e);
							client.incRetryCount();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Resolves the device's descriptions, caches their addresses, then sends the full descriptions
	 * to every live client through newDevices. If the device cannot be resolved, nothing is cached
	 * or sent, and no dead clients are collected for it.
	 */
	private void handleDeviceIncluded(final String deviceID, final List<String> deadBackends) {

		try {
			final List<DeviceDescription> newDevicesAndChannels = DeviceUtil.getDeviceDescriptionsByID(deviceID, this.getVertx());

			final DeviceDescription[] devicesArray = new DeviceDescription[newDevicesAndChannels.size()];
			final String[] legacyDeviceAddresses = new String[newDevicesAndChannels.size()];

			for (int i = 0; i < newDevicesAndChannels.size(); i++) {
				legacyDeviceAddresses[i] = newDevicesAndChannels.get(i).getAddress();
			}

			// The cache is updated before any client is notified, so a later exclusion of this
			// device finds its addresses even if every client call fails.
			this.deviceAddresses.put(deviceID, legacyDeviceAddresses);

			for (final String interfaceID : this.backendClients.keySet()) {
				final LegacyBackendClient client = this.backendClients.get(interfaceID);

				if (isClientDead(client)) {
					deadBackends.add(interfaceID);
				} else {
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								// Because devicesArray is exactly the list's size, toArray fills
								// and returns that same array rather than allocating a new one.
								client.newDevices(interfaceID, newDevicesAndChannels.toArray(devicesArray));
								client.resetRetryCount();
							} catch (RpcSerializationException e) {
								if (logger.isTraceEnabled()) {
									logger.trace("Could not parse data from interface: " + interfaceID, e);
								}
							} catch (RpcIOException e) {
								if (logger.isTraceEnabled()) {
									logger.trace("Could not reach interface: " + interfaceID, e);
								}
								client.incRetryCount();
							}
						}
					}).start();
				}
			}
		} catch (DeviceNotFoundException e) {
			logger.debug("The new included device is again unknown", e);
		}
	}

	/**
	 * Like handleDeviceIncluded, but clients get only the cached address strings through
	 * readdedDevice instead of full descriptions; the cache entry is replaced with the freshly
	 * resolved addresses.
	 */
	private void handleDeviceReIncluded(final String deviceID, final List<String> deadBackends) {

		try {
			final List<DeviceDescription> newDevicesAndChannels = DeviceUtil.getDeviceDescriptionsByID(deviceID, this.getVertx());

			final String[] legacyDeviceAddresses = new String[newDevicesAndChannels.size()];

			for (int i = 0; i < newDevicesAndChannels.size(); i++) {
				legacyDeviceAddresses[i] = newDevicesAndChannels.get(i).getAddress();
			}

			this.deviceAddresses.put(deviceID, legacyDeviceAddresses);

			for (final String interfaceID : this.backendClients.keySet()) {
				final LegacyBackendClient client = this.backendClients.get(interfaceID);

				if (isClientDead(client)) {
					deadBackends.add(interfaceID);
				} else {
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								client.readdedDevice(interfaceID, legacyDeviceAddresses);
								client.resetRetryCount();
							} catch (RpcSerializationException e) {
								if (logger.isTraceEnabled()) {
									logger.trace("Could not parse data from interface: " + interfaceID, e);
								}
							} catch (RpcIOException e) {
								if (logger.isTraceEnabled()) {
									logger.trace("Could not reach interface: " + interfaceID, e);
								}
								client.incRetryCount();
							}
						}
					}).start();
				}
			}
		} catch (DeviceNotFoundException e) {
			logger.debug("The re included device is again unknown", e);
		}
	}

	private void handleCentralDeviceCommand(final CentralDeviceCommandNotificationDTO notificationDTO, final List<String> deadBackends) {

		// prepare data
		final String valueKey;

		// Long-press command types become a "PRESS_LONG" event and short-press types a
		// "PRESS_SHORT" event; any other command type returns before the loop, sending nothing and
		// flagging no client.
		switch (notificationDTO.getCentralDeviceCommandType()) {
		case LEVEL_COMMAND_LONG_PRESS:
		case CONDITIONAL_SWITCH_COMMAND_LONG_PRESS:
		case UNCONDITIONAL_SWITCH_COMMAND_LONG_PRESS:
			valueKey = "PRESS_LONG";
			break;
		case LEVEL_COMMAND_SHORT_PRESS:
		case CONDITIONAL_SWITCH_COMMAND_SHORT_PRESS:
		case UNCONDITIONAL_SWITCH_COMMAND_SHORT_PRESS:
			valueKey = "PRESS_SHORT";
			break;
		default:
			return;
		}

		for (final String interfaceID : this.backendClients.keySet()) {
			final LegacyBackendClient client = this.backendClients.get(interfaceID);
			if (isClientDead(client)) {
				deadBackends.add(interfaceID);
			} else {
				new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							if (logger.isDebugEnabled()) {
								logger.debug("send centralcommand event(s) to interface: " + interfaceID + " http URL: " + client.getHttpURL());
							}

							// The channel address is built from the command's device ID and
							// channel index, and the value is always TRUE, so the event signals a
							// key press rather than carrying a level.
							client.event(interfaceID, DeviceUtil.getChannelAddress(notificationDTO.getDeviceId(), notificationDTO.getChannelIndex()), valueKey, Boolean.TRUE);
							client.resetRetryCount();
						} catch (RpcSerializationException e) {
							if (logger.isTraceEnabled()) {
								e.printStackTrace();
								logger.trace("Could not parse response data from interface: " + interfaceID, e);
							}
						} catch (RpcIOException e) {
							if (logger.isTraceEnabled()) {
								e.printStackTrace();
								logger.trace("Could not reach interface: " + interfaceID, e);
							}
							client.incRetryCount();
						}
					}
				}).start();
			}
		}
	}

	private void handleReceivedStatusData(final DeviceChannelValuesNotificationDTO notificationDTO, final List<String> deadBackends) {
		// The device is fetched once from shared data and cast to IDevice so that every parameter
		// value can be converted for that device's channel.
		final IDevice device = (IDevice) this.getVertx().sharedData().getMap("devicemanagement.hmip.devices").get(notificationDTO.getDeviceId());
		for (final String interfaceID : this.backendClients.keySet()) {
			final LegacyBackendClient client = this.backendClients.get(interfaceID);
			if (isClientDead(client)) {
				deadBackends.add(interfaceID);
			} else {
				// With multicall enabled and more than one parameter, each client gets one thread
				// and one multicall; for example, 3 parameters and 2 live clients make 2 threads,
				// each sending 3 event requests. A single parameter always takes the per-parameter
				// path below.
				if (this.multicallEnabled && notificationDTO.getDeviceParameterKeys().size() > 1) {
					final RpcRequest[] eventRequests = new RpcRequest[notificationDTO.getDeviceParameterKeys().size()];
					String address = DeviceUtil.getChannelAddress(notificationDTO.getDeviceId(), notificationDTO.getChannelIndex());
					int i = 0;
					for (String valueKey : notificationDTO.getDeviceParameterKeys()) {
						// Values are converted here, on the handler's thread, before the worker
						// starts, so the request array is complete when the thread sends it.
						Object value = DeviceUtil.convertParameterValue(device, notificationDTO.getChannelIndex(), valueKey, notificationDTO.getDeviceParameter(valueKey), true, "VALUES");
						eventRequests[i] = new RpcRequest(null, "event", interfaceID, address, valueKey, value);
						i++;
					}
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								if (logger.isDebugEnabled()) {
									logger.debug("send event(s) to interface: " + interfaceID + " http URL: " + client.getHttpURL());
								}
								client.multicall(eventRequests);
								client.resetRetryCount();
							} catch (RpcSerializationException e) {
								if (logger.isTraceEnabled()) {
									logger.trace("Could not parse response data from interface: " + interfaceID, e);
								}
							} catch (RpcIOException e) {
								if (logger.isTraceEnabled()) {
									logger.trace("Could not reach interface: " + interfaceID, e);
								}
								client.incRetryCount();
							}
						}
					}).start();
				} else if (notificationDTO.getDeviceParameterKeys().size() > 0) {
						for (String valueKey : notificationDTO.getDeviceParameterKeys()) {
						new Thread(new Runnable(){
							@Override
							public void run() {
								try {
									if (logger.isDebugEnabled()) {
										logger.debug("send event(s) to interface: " + interfaceID + " http URL: " + client.getHttpURL());
									}
									// In this path the conversion runs inside the worker thread,
									// once per parameter and client.
									Object value = DeviceUtil.convertParameterValue(device, notificationDTO.getChannelIndex(), valueKey, notificationDTO.getDeviceParameter(valueKey), true, "VALUES");
									client.event(interfaceID, DeviceUtil.getChannelAddress(notificationDTO.getDeviceId(), notificationDTO.getChannelIndex()), valueKey, value);
									client.resetRetryCount();
								} catch (RpcSerializationException e) {
									if (logger.isTraceEnabled()) {
										e.printStackTrace();
										logger.trace("Could not parse response data from interface: " + interfaceID, e);
									}
								} catch (RpcIOException e) {
									if (logger.isTraceEnabled()) {
										e.printStackTrace();
										logger.trace("Could not reach interface: " + interfaceID, e);
									}
									client.incRetryCount();
								}
							}
						}).start();
					}
				}
			}
		}
	}
}
