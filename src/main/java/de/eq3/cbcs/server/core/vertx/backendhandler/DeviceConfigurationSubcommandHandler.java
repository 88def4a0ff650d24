/*
 * Serves backend commands on a channel's configuration by combining the persistence worker on the
 * event bus with radio transactions. Each step runs in the reply handler of persist, which chains
 * the next one. A set first stores the values as pending, then reloads the stored configuration,
 * then builds memory bytes with toMemory and queues one CONFIG_WRITE per list. Each acknowledged
 * write stores the values as current and announces them to DeviceConfigurationChanger. Reads from
 * the device send one CONFIG_READ per list and gather the answers in a single
 * DynamicConfigurationSucker that every task shares.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.protocol.hmip.ApplicationMessageType;
import de.eq3.cbcs.protocol.hmip.FrameContentType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceChannelConfigurationMapKey;
import de.eq3.cbcs.server.core.devicemanagement.RadioTask;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.framehandling.DynamicConfigurationSucker;
import de.eq3.cbcs.server.core.vertx.DeviceConfigurationChanger;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * Handles the backend commands on the configuration of a device's channel: reading it from
 * persistence, writing it (checked against the channel type's configuration description, kept
 * pending until the device acknowledges it) and reading configuration and service data from the
 * device, list by list.
 */
public class DeviceConfigurationSubcommandHandler extends DeviceSubcommandHandler {

	public DeviceConfigurationSubcommandHandler(Vertx vertx) {
		super(vertx);
	}

	/**
	 * Answers RESPONSE_CONFIG_DATA with the stored configuration, pending values overlaid.
	 */
	public void handleGetConfigCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final ShareableHMIPDevice device, final IChannel channel) {
		loadConfiguration(device, channel, new Handler<JsonObject>() {
			@Override
			public void handle(JsonObject configuration) {
				sendBackendResponseObject(new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channel.getIndex(),
						callerID, requestID, BackendNotificationType.RESPONSE_CONFIG_DATA, configuration.toMap()).toJson());
			}
		});
	}

	/**
	 * Stores the values as pending and writes the bytes they touch to the device; once the device
	 * acknowledges, they are stored as current and the object model follows them.
	 */
	public void handleSetConfigCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final ShareableHMIPDevice device, final IChannel channel, final Map<String, Object> values) {
		// Fetched once because both isValid and the later memory build need it; a null description
		// makes every name unknown in isValid.
		final ConfigurationDescription description = channel.getChannelDescription().getChannelTypeDescription()
				.getConfigurationDescription();
		if (!isValid(callerID, requestID, accessPoint, device, channel, description, values)) {
			return;
		}
		// Nothing is stored or sent unless every value passed isValid. The load waits for the
		// pending save's reply, so the configuration loaded back is the one that save left.
		// writeConfiguration then merges it with values to fill the bytes the changed values share
		// with other parameters.
		persist(new PersistenceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_PENDING_DEVICE_CONFIGURATION, device.getID(),
				channel.getIndex(), values, true), new Handler<JsonObject>() {
			@Override
			public void handle(JsonObject reply) {
				loadConfiguration(device, channel, new Handler<JsonObject>() {
					@Override
					public void handle(JsonObject configuration) {
						writeConfiguration(callerID, requestID, accessPoint, device, channel, description, configuration.toMap(), values);
					}
				});
			}
		});
	}

	/**
	 * Writes the stored configuration of the channel to the device again.
	 */
	public void handleRestoreConfigCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final ShareableHMIPDevice device, final IChannel channel) {
		loadConfiguration(device, channel, new Handler<JsonObject>() {
			@Override
			public void handle(JsonObject configuration) {
				// The whole stored configuration is also passed as the changed values. toMemory
				// therefore marks the bytes of every stored parameter, and each acknowledged list
				// saves the full configuration as current again.
				writeConfiguration(callerID, requestID, accessPoint, device, channel, channel.getChannelDescription()
						.getChannelTypeDescription().getConfigurationDescription(), configuration.toMap(), configuration.toMap());
			}
		});
	}

	/**
	 * Copies the configuration of the channel to the target channel, as far as the target's
	 * description has the parameters.
	 */
	public void handleCloneConfigCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			ShareableHMIPDevice device, IChannel channel, final ShareableHMIPDevice targetDevice, final IChannel targetChannel) {
		final ConfigurationDescription target = targetChannel.getChannelDescription().getChannelTypeDescription()
				.getConfigurationDescription();
		loadConfiguration(device, channel, new Handler<JsonObject>() {
			@Override
			public void handle(JsonObject configuration) {
				Map<String, Object> values = configuration.toMap();
				// The source's stored configuration is cut to the names the target channel type
				// describes; with no target description every name is dropped. The rest goes
				// through handleSetConfigCommand, so it is validated and written like a set from
				// the caller.
				values.keySet().removeIf(name -> target == null || target.getParameter(name) == null);
				handleSetConfigCommand(callerID, requestID, accessPoint, targetDevice, targetChannel, values);
			}
		});
	}

	/**
	 * Checks names and values against the description; answers the caller UNKNOWN_PARAMETER or
	 * INVALID_PARAMETER_VALUE for the first that does not fit.
	 */
	boolean isValid(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device, IChannel channel,
			ConfigurationDescription description, Map<String, Object> values) {
		// Stops at the first entry that fails, in the map's iteration order, and answers the
		// caller only for that one; an empty map is valid. A name counts as unknown when the
		// description lacks it or it is not writable.
		for (Map.Entry<String, Object> value : values.entrySet()) {
			ConfigurationParameter parameter = description == null ? null : description.getParameter(value.getKey());
			if (parameter == null || !parameter.getIoOperations().isWritable()) {
				sendBackendResponseObject(new DeviceChannelParameterNotificationDTO(accessPoint.getID(), device.getID(), channel.getIndex(),
						callerID, requestID, BackendNotificationType.UNKNOWN_PARAMETER, value.getKey()).toJson());
				return false;
			}
			try {
				// The range is checked before conversion. The converted bytes are dropped: the
				// conversion only proves the value has a type the parameter takes. Both failures
				// give the same INVALID_PARAMETER_VALUE, without the parameter name.
				checkRange(parameter, value.getValue());
				parameter.getTypeConverter().convertLogicalToPhysical(value.getValue());
			} catch (ConversionException e) {
				sendBackendResponseObject(new DeviceNotificationDTO(accessPoint.getID(), device.getID(), callerID, requestID,
						BackendNotificationType.INVALID_PARAMETER_VALUE).toJson());
				return false;
			}
		}
		return true;
	}

	private void writeConfiguration(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, final ShareableHMIPDevice device,
			final IChannel channel, ConfigurationDescription description, Map<String, Object> configuration, final Map<String, Object> values) {
		SortedMap<Integer, SortedMap<Integer, Integer>> memory;
		try {
			// A conversion failure answers the caller before any task is built, so nothing reaches
			// the device; this method does not touch the pending values in persistence.
			memory = toMemory(description, configuration, values);
		} catch (ConversionException e) {
			sendBackendResponseObject(new DeviceNotificationDTO(accessPoint.getID(), device.getID(), callerID, requestID,
					BackendNotificationType.INVALID_PARAMETER_VALUE).toJson());
			return;
		}
		ArrayList<Object> tasks = new ArrayList<Object>();
		for (Map.Entry<Integer, SortedMap<Integer, Integer>> list : memory.entrySet()) {
			// Frame layout per list: list number, channel index, then one index/value pair per
			// byte in ascending index order. Example: list 1 with bytes 4→0x12 and 5→0x34 on
			// channel 2 gives 6 bytes [1, 2, 4, 0x12, 5, 0x34].
			byte[] data = new byte[2 + 2 * list.getValue().size()];
			data[0] = list.getKey().byteValue();
			data[1] = (byte) channel.getIndex();
			int i = 2;
			for (Map.Entry<Integer, Integer> memoryByte : list.getValue().entrySet()) {
				data[i++] = memoryByte.getKey().byteValue();
				data[i++] = memoryByte.getValue().byteValue();
			}
			// One task per list, each waiting for an ACK. Every acknowledged list calls
			// configurationWritten with all changed values, so with two lists they are saved and
			// announced twice.
			tasks.add(new RadioTask(device.getID(), FrameContentType.HM_IP_APPLICATION, ApplicationMessageType.CONFIG_WRITE, data,
					ApplicationMessageType.ACK, new RadioTask.ResultBuilder() {
						@Override
						public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
							configurationWritten(device, channel, values);
							return new AccessPointNotificationDTO(accessPointId, callerId, requestId, BackendNotificationType.RESPONSE_ACK)
									.toJson();
						}
					}));
		}
		// The tasks of all lists run as one transaction, or wait as one pending transaction for a
		// device that does not listen permanently.
		startDeviceTransaction(accessPoint, device, tasks, callerID, requestID);
	}

	/**
	 * The device has the values: they become the current configuration.
	 */
	private void configurationWritten(ShareableHMIPDevice device, IChannel channel, Map<String, Object> values) {
		// Sent without a reply handler, so the announcement below does not wait for the save to
		// finish.
		persist(new PersistenceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, device.getID(),
				channel.getIndex(), values, false), null);
		vertx.eventBus().send(DeviceConfigurationChanger.CONFIGURATION_CHANGED_ADDRESS,
				DeviceConfigurationChanger.createChangeMessage(device.getID(), channel.getIndex(), new JsonObject(values)));
	}

	/**
	 * The memory bytes, by list and index, that the changed values touch, with every parameter that
	 * shares one of those bytes merged in from the configuration.
	 */
	static SortedMap<Integer, SortedMap<Integer, Integer>> toMemory(ConfigurationDescription description, Map<String, Object> configuration,
			Map<String, Object> changed) throws ConversionException {
		// First pass: every byte a changed parameter covers is entered with 0 under its list.
		// TreeMaps keep lists and indices in ascending order.
		SortedMap<Integer, SortedMap<Integer, Integer>> memory = new TreeMap<Integer, SortedMap<Integer, Integer>>();
		for (String name : changed.keySet()) {
			ConfigurationParameter parameter = description.getParameter(name);
			if (!memory.containsKey(parameter.getListNumber())) {
				memory.put(parameter.getListNumber(), new TreeMap<Integer, Integer>());
			}
			for (int i = 0; i < parameter.getAreaLength(); i++) {
				memory.get(parameter.getListNumber()).put(parameter.getIndexByte() + i, 0);
			}
		}
		// Changed values override the stored ones in this merged copy; neither input map is
		// modified.
		Map<String, Object> values = new HashMap<String, Object>(configuration);
		values.putAll(changed);
		// Second pass: each described parameter that has a value and whose list was touched ORs
		// its physical area into the bytes already entered. Bytes the first pass did not enter are
		// skipped, so only touched bytes are written. Example: if a changed parameter A and an
		// unchanged B share byte 3 of list 1, and their areas come out as 0x05 and 0x20, byte 3
		// becomes 0x25. A parameter with a null merged value adds nothing, leaving its bits 0.
		for (ConfigurationParameter parameter : description.getParameters()) {
			SortedMap<Integer, Integer> list = memory.get(parameter.getListNumber());
			if (list == null || values.get(parameter.getName()) == null) {
				continue;
			}
			byte[] area = parameter.shiftLogicalToPhysical(parameter.getTypeConverter().convertLogicalToPhysical(values.get(parameter.getName())));
			for (int i = 0; i < area.length; i++) {
				Integer memoryByte = list.get(parameter.getIndexByte() + i);
				if (memoryByte != null) {
					// Masking with 0xFF keeps each entry within 0..255 even though byte is signed;
					// byteValue later takes those 8 bits back.
					list.put(parameter.getIndexByte() + i, memoryByte | (area[i] & 0xFF));
				}
			}
		}
		return memory;
	}

	/**
	 * Reads the channel's configuration from the device and answers RESPONSE_CONFIG_DATA; the values
	 * read become the current configuration.
	 */
	public void handleAskConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, final ShareableHMIPDevice device,
			final IChannel channel) {
		// partType is null, so the caller gets only one answer, of finalType. whenRead stores
		// every value read as the current configuration, with no pending step.
		readFromDevice(callerID, requestID, accessPoint, device, channel.getIndex(),
				channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription(), null,
				BackendNotificationType.RESPONSE_CONFIG_DATA, new Handler<Map<String, Object>>() {
					@Override
					public void handle(Map<String, Object> values) {
						persist(new PersistenceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, device.getID(),
								channel.getIndex(), values, false), null);
					}
				});
	}

	/**
	 * Reads the device's service data, answered in parts: RESPONSE_SERVICE_DATA for each list read,
	 * RESPONSE_SERVICE_DATA_FINISHED for the last.
	 */
	public void handleAskServiceCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device) {
		// Service data is read with channel index 0 and no whenRead, so nothing read here is
		// persisted.
		readFromDevice(callerID, requestID, accessPoint, device, 0, device.getDeviceDescription().getServiceDescription(),
				BackendNotificationType.RESPONSE_SERVICE_DATA, BackendNotificationType.RESPONSE_SERVICE_DATA_FINISHED, null);
	}

	/**
	 * One CONFIG_READ per list of the description; the CONFIG_DATA parts are collected by a
	 * {@link DynamicConfigurationSucker}. partType, if given, is sent for each list but the last.
	 */
	private void readFromDevice(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final ShareableHMIPDevice device, final int channelIndex, ConfigurationDescription description,
			final BackendNotificationType partType, final BackendNotificationType finalType, final Handler<Map<String, Object>> whenRead) {
		// Parameters are grouped by list number. The TreeMap orders the tasks by ascending list,
		// and lastKey is the highest list, whose answer ends the exchange.
		SortedMap<Integer, HashMap<String, ConfigurationParameter>> lists = new TreeMap<Integer, HashMap<String, ConfigurationParameter>>();
		if (description != null) {
			for (ConfigurationParameter parameter : description.getParameters()) {
				if (!lists.containsKey(parameter.getListNumber())) {
					lists.put(parameter.getListNumber(), new HashMap<String, ConfigurationParameter>());
				}
				lists.get(parameter.getListNumber()).put(parameter.getName(), parameter);
			}
		}
		// With no description or no parameters, nothing is sent by radio and the caller gets
		// finalType with an empty map at once.
		if (lists.isEmpty()) {
			sendBackendResponseObject(new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex, callerID,
					requestID, finalType, new HashMap<String, Object>()).toJson());
			return;
		}
		// One collector is shared by every list's task, so the values it returns can hold names
		// from lists answered earlier.
		final DynamicConfigurationSucker sucker = new DynamicConfigurationSucker(new DeviceChannelConfigurationMapKey(device.getID(),
				channelIndex), lists);
		final int lastList = lists.lastKey();
		ArrayList<Object> tasks = new ArrayList<Object>();
		for (final Map.Entry<Integer, HashMap<String, ConfigurationParameter>> list : lists.entrySet()) {
			// The request is the list number and the channel index; the expected answer is
			// CONFIG_DATA.
			tasks.add(new RadioTask(device.getID(), FrameContentType.HM_IP_APPLICATION, ApplicationMessageType.CONFIG_READ, new byte[] {
					list.getKey().byteValue(), (byte) channelIndex }, ApplicationMessageType.CONFIG_DATA, new RadioTask.ResultBuilder() {
				@Override
				public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
					try {
						// answerData is wrapped in a CONFIG_DATA application frame and parsed
						// again, which is how ResponseConfigurationDataFrame is built from it
						// here.
						ResponseConfigurationDataFrame frame = new ResponseConfigurationDataFrame(HomeMaticIPFrameFactory.parseFrameData(
								HomeMaticIPFrameFactory.createFrame(FrameContentType.HM_IP_APPLICATION, (byte) 0, new byte[3], new byte[3],
										ApplicationMessageType.CONFIG_DATA, answerData)));
						// An answer for another list gives null without reaching the collector.
						// Otherwise the frame is added, and if the collector returns this list's
						// number the result is also null, with no values taken yet.
						if (frame.getParameterListNumber() != list.getKey().byteValue()
								|| sucker.addResponseData(frame) == list.getKey().byteValue()) {
							return null;
						}
						Map<String, Object> values = sucker.getLogicalValuesFromData();
						// For every list but the last, the values are cut to that list's names
						// and, when partType is set, published straight to the backend
						// notification address; the task itself returns an empty object. Example
						// for service data with lists 0 and 1: list 0's answer publishes
						// RESPONSE_SERVICE_DATA with list 0's names, and list 1's answer returns
						// RESPONSE_SERVICE_DATA_FINISHED.
						if (list.getKey() != lastList) {
							values.keySet().retainAll(list.getValue().keySet());
							if (partType != null) {
								vertx.eventBus().publish(BACKEND_NOTIFICATION_ADDRESS, new DeviceChannelValuesNotificationDTO(accessPointId,
										device.getID(), channelIndex, callerId, requestId, partType, values).toJson());
							}
							return new JsonObject();
						}
						// whenRead sees every value the collector returns, before any cut. The
						// final answer is cut to the last list's names only when parts were sent,
						// so a configuration read answers with all lists together.
						if (whenRead != null) {
							whenRead.handle(values);
						}
						if (partType != null) {
							values.keySet().retainAll(list.getValue().keySet());
						}
						return new DeviceChannelValuesNotificationDTO(accessPointId, device.getID(), channelIndex, callerId, requestId, finalType,
								values).toJson();
					} catch (Exception e) {
						// Any exception while parsing or converting answers
						// INVALID_PARAMETER_VALUE instead of values.
						return new DeviceNotificationDTO(accessPointId, device.getID(), callerId, requestId,
								BackendNotificationType.INVALID_PARAMETER_VALUE).toJson();
					}
				}
			}));
		}
		startDeviceTransaction(accessPoint, device, tasks, callerID, requestID);
	}

	private void loadConfiguration(ShareableHMIPDevice device, IChannel channel, final Handler<JsonObject> handler) {
		// Loads carry an empty value map; the persistence reply body goes to handler as the
		// configuration.
		persist(new PersistenceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, device.getID(),
				channel.getIndex(), new HashMap<String, Object>(), false), handler);
	}

	/**
	 * Sends the command to the persistence worker; the handler, if any, gets its reply.
	 */
	void persist(PersistenceCommandDTO command, final Handler<JsonObject> handler) {
		if (handler == null) {
			// Without a handler the command goes out with no reply handler, so callers such as
			// configurationWritten do not wait for it.
			vertx.eventBus().send("persistence.hmip", command.toJson());
			return;
		}
		vertx.eventBus().send("persistence.hmip", command.toJson(), new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> reply) {
				// Only the reply's body reaches handler.
				handler.handle(reply.body());
			}
		});
	}
}
