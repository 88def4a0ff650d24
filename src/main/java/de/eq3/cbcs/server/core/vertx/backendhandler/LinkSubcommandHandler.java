/*
 * Manages links between channels, or between a channel and the access point, reusing the
 * configuration handler's validation, memory building and persistence. Creating or removing a link
 * first records the partner on each device end in a transitional state and stores it, then sends
 * LINK_ADD or LINK_REMOVE to each end's device. Each ACK moves that end on, to ESTABLISHED or out
 * of the list. Link configuration follows the pending-then-write path of device configuration, but
 * sends the bytes of all lists in one LINK_CONFIG_WRITE. Links and link configuration can also be
 * read from the device, and devices excluded, which removes them and the links pointing at them.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.protocol.hmip.ApplicationMessageType;
import de.eq3.cbcs.protocol.hmip.FrameContentType;
import de.eq3.cbcs.protocol.hmip.NetworkManagementMessageType;
import de.eq3.cbcs.server.core.devicemanagement.RadioTask;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelLinksNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.json.JsonObject;

/**
 * Handles the backend commands on links between two channels (or a channel and the access point,
 * the central link): link partners are kept on both channels, written to both devices and stored
 * with their link configuration.
 */
public class LinkSubcommandHandler extends DeviceConfigurationSubcommandHandler {

	public LinkSubcommandHandler(Vertx vertx) {
		super(vertx);
	}

	/**
	 * One end of a link: a device's channel, or the access point (device and channel null).
	 */
	private static class LinkEnd {
		/**
		 * Null when the id names no device in the access point's map, as for the access point
		 * itself.
		 */
		final ShareableHMIPDevice device;
		/**
		 * Null when device is null or has no channel at that index.
		 */
		final IChannel channel;
		final String id;
		final int channelIndex;
		/**
		 * linkData uses the first three bytes; when no device was found, the access point's own
		 * address is used.
		 */
		final byte[] address;

		/**
		 * An unknown id also gets no device and the access point's address; partnerEnd refuses
		 * that case unless the id is the access point's.
		 */
		LinkEnd(ShareableHMIPAccessPoint accessPoint, String id, int channelIndex) {
			this.device = accessPoint.getDeviceMap().get(id);
			this.channel = device == null ? null : device.getChannel(channelIndex);
			this.id = id;
			this.channelIndex = channelIndex;
			this.address = device == null ? accessPoint.getAddress() : ByteArrayUtils.getByteArray(device.getAddress());
		}

		LinkPartner partner(LinkState state) {
			return new LinkPartner(id, channelIndex, state);
		}

		/**
		 * channel, partner address, partner channel
		 */
		byte[] linkData(LinkEnd partner, byte[] pairs) {
			// Layout: own channel, the partner's 3 address bytes, partner channel, then pairs.
			// Example: channel 1 linked to channel 2 with pairs [4, 0x25] gives 7 bytes [1, a0,
			// a1, a2, 2, 4, 0x25].
			byte[] data = new byte[5 + pairs.length];
			data[0] = (byte) channelIndex;
			System.arraycopy(partner.address, 0, data, 1, 3);
			data[4] = (byte) partner.channelIndex;
			System.arraycopy(pairs, 0, data, 5, pairs.length);
			return data;
		}
	}

	/**
	 * @return the partner end, or null after answering the caller that it is unknown
	 */
	private LinkEnd partnerEnd(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, LinkPartnerDTO partnerDTO) {
		// Three refusals, each answered to the caller: no partner given, an id that is neither a
		// known device nor the access point, and a known device without that channel.
		if (partnerDTO == null) {
			sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
					BackendNotificationType.UNKNOWN_DEVICE));
			return null;
		}
		LinkEnd partner = new LinkEnd(accessPoint, partnerDTO.getLinkPartnerId(), partnerDTO.getChannelIndex());
		if (partner.device == null && !partner.id.equals(accessPoint.getID())) {
			sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
					BackendNotificationType.UNKNOWN_DEVICE));
			return null;
		}
		if (partner.device != null && partner.channel == null) {
			sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
					BackendNotificationType.INVALID_CHANNEL));
			return null;
		}
		return partner;
	}

	public void handleCreateLinkCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device,
			IChannel channel, LinkPartnerDTO partnerDTO) {
		LinkEnd partner = partnerEnd(callerID, requestID, accessPoint, partnerDTO);
		if (partner == null) {
			return;
		}
		// ends maps the requesting channel to the partner and, unless the partner is the access
		// point, the partner back to the requesting channel. A central link therefore gets one
		// task and a device link two.
		Map<LinkEnd, LinkEnd> ends = ends(accessPoint, device, channel, partner);
		Map<ShareableHMIPDevice, ArrayList<Object>> tasks = new LinkedHashMap<ShareableHMIPDevice, ArrayList<Object>>();
		for (Map.Entry<LinkEnd, LinkEnd> end : ends.entrySet()) {
			final LinkEnd self = end.getKey();
			final LinkEnd other = end.getValue();
			// The partner is added as TO_BE_ADDED, and ADD_LINK stored, only if the list has no
			// equal entry yet. LINK_ADD is sent either way, so repeating the command sends it
			// again.
			if (!self.channel.getLinkPartners().contains(other.partner(LinkState.TO_BE_ADDED))) {
				self.channel.getLinkPartners().add(other.partner(LinkState.TO_BE_ADDED));
				self.device.updateLinkConfigPending();
				persist(linkCommand(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_LINK, self, other, new HashMap<String, Object>()), null);
			}
			// Tasks are keyed by device so startTransactions can tell which ends sleep; on this
			// end's ACK its entry becomes ESTABLISHED.
			tasks.put(self.device, task(self, ApplicationMessageType.LINK_ADD, self.linkData(other, new byte[0]), new Runnable() {
				@Override
				public void run() {
					setState(self, other, LinkState.ESTABLISHED);
				}
			}));
		}
		startTransactions(accessPoint, tasks, callerID, requestID);
	}

	public void handleRemoveLinkCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device,
			IChannel channel, LinkPartnerDTO partnerDTO) {
		LinkEnd partner = partnerEnd(callerID, requestID, accessPoint, partnerDTO);
		if (partner == null) {
			return;
		}
		// Only a partner equal to an entry in ESTABLISHED state can be removed; otherwise the
		// caller gets RESPONSE_NAK and nothing changes.
		if (!channel.getLinkPartners().contains(partner.partner(LinkState.ESTABLISHED))) {
			sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
					BackendNotificationType.RESPONSE_NAK));
			return;
		}
		Map<ShareableHMIPDevice, ArrayList<Object>> tasks = new LinkedHashMap<ShareableHMIPDevice, ArrayList<Object>>();
		for (Map.Entry<LinkEnd, LinkEnd> end : ends(accessPoint, device, channel, partner).entrySet()) {
			final LinkEnd self = end.getKey();
			final LinkEnd other = end.getValue();
			// Both ends are marked TO_BE_REMOVED and saved before anything is sent, so the stored
			// state shows the removal under way.
			setState(self, other, LinkState.TO_BE_REMOVED);
			tasks.put(self.device, task(self, ApplicationMessageType.LINK_REMOVE, self.linkData(other, new byte[0]), new Runnable() {
				@Override
				public void run() {
					// On this end's ACK the entry is dropped, REMOVE_LINK is stored for the pair
					// and the device is saved; the other end is handled by its own task.
					self.channel.getLinkPartners().remove(other.partner(LinkState.TO_BE_REMOVED));
					self.device.updateLinkConfigPending();
					persist(linkCommand(PersistenceCommandType.PERSISTENCE_COMMAND_REMOVE_LINK, self, other, new HashMap<String, Object>()), null);
					persist(new PersistenceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, self.device.getID()), null);
				}
			}));
		}
		startTransactions(accessPoint, tasks, callerID, requestID);
	}

	/**
	 * Both ends of the link that are device channels, each with its partner.
	 */
	private static Map<LinkEnd, LinkEnd> ends(ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device, IChannel channel,
			LinkEnd partner) {
		// A new LinkEnd for the requesting channel. LinkEnd does not override equals, so the map
		// compares keys by identity and sender and partner stay two entries.
		LinkEnd sender = new LinkEnd(accessPoint, device.getID(), channel.getIndex());
		Map<LinkEnd, LinkEnd> ends = new LinkedHashMap<LinkEnd, LinkEnd>();
		ends.put(sender, partner);
		if (partner.device != null) {
			ends.put(partner, sender);
		}
		return ends;
	}

	private void setState(LinkEnd self, LinkEnd other, LinkState state) {
		List<LinkPartner> partners = self.channel.getLinkPartners();
		// The entry is looked up with a partner built from the new state, so a match depends on
		// LinkPartner's equals. The device is updated and saved whether or not an entry matched.
		int index = partners.indexOf(other.partner(state));
		if (index >= 0) {
			partners.get(index).setState(state);
		}
		self.device.updateLinkConfigPending();
		persist(new PersistenceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, self.device.getID()), null);
	}

	private static PersistenceCommandDTO linkCommand(PersistenceCommandType type, LinkEnd self, LinkEnd other, Map<String, Object> values) {
		// Every link persistence command in this class is keyed the same way: this end's device
		// and channel, then the partner's id and channel.
		return new PersistenceCommandDTO(type, self.device.getID(), self.channelIndex, other.id, other.channelIndex, values, true);
	}

	/**
	 * A task to the end's device that runs whenDone on the device's acknowledgement.
	 */
	private static ArrayList<Object> task(LinkEnd self, byte messageType, byte[] data, final Runnable whenDone) {
		// A list holding one task, so one acknowledged message runs whenDone and answers
		// RESPONSE_ACK.
		ArrayList<Object> tasks = new ArrayList<Object>();
		tasks.add(new RadioTask(self.device.getID(), FrameContentType.HM_IP_APPLICATION, messageType, data, ApplicationMessageType.ACK,
				new RadioTask.ResultBuilder() {
					@Override
					public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
						whenDone.run();
						return new AccessPointNotificationDTO(accessPointId, callerId, requestId, BackendNotificationType.RESPONSE_ACK).toJson();
					}
				}));
		return tasks;
	}

	/**
	 * When every device listens permanently, all tasks run as one transaction answered to the
	 * caller. Otherwise each device gets its own transaction with caller id "pending" (the
	 * sleeping ones when they next transmit) and the caller is told TRANSMISSION_PENDING.
	 */
	private void startTransactions(ShareableHMIPAccessPoint accessPoint, Map<ShareableHMIPDevice, ArrayList<Object>> tasks, String callerID,
			int requestID) {
		// sleeping becomes true if any one device does not listen permanently.
		boolean sleeping = false;
		ArrayList<Object> allTasks = new ArrayList<Object>();
		for (Map.Entry<ShareableHMIPDevice, ArrayList<Object>> deviceTasks : tasks.entrySet()) {
			sleeping |= deviceTasks.getKey().getListenerMode().isNonPermanentListener();
			allTasks.addAll(deviceTasks.getValue());
		}
		// When every device listens, both ends' tasks run in one transaction under the caller's id
		// and request id.
		if (!sleeping) {
			if (accessPoint.getTransactionManager().addTransaction(new Transaction(allTasks, TransactionPriority.NORMAL, callerID, requestID, null))) {
				startTransaction(accessPoint);
			}
			return;
		}
		// Otherwise each device's tasks become a separate transaction with caller id "pending" and
		// request -1. This holds even for a device that listens: its transaction is queued now,
		// while a sleeping device's waits until it next transmits. Example: a listening sender and
		// a sleeping partner give one queued and one parked transaction, and the caller gets
		// TRANSMISSION_PENDING.
		for (Map.Entry<ShareableHMIPDevice, ArrayList<Object>> deviceTasks : tasks.entrySet()) {
			Transaction transaction = new Transaction(deviceTasks.getValue(), TransactionPriority.NORMAL, "pending", -1, null);
			if (deviceTasks.getKey().getListenerMode().isNonPermanentListener()) {
				accessPoint.getTransactionManager().addPendingTransaction(deviceTasks.getKey().getID(), transaction);
			} else if (accessPoint.getTransactionManager().addTransaction(transaction)) {
				startTransaction(accessPoint);
			}
		}
		sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
				BackendNotificationType.TRANSMISSION_PENDING));
	}

	/**
	 * Answers RESPONSE_LINK_LIST with the channel's link partners as the server knows them.
	 */
	public void handleGetLinksCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device,
			IChannel channel) {
		List<LinkPartnerDTO> partners = new ArrayList<LinkPartnerDTO>();
		// Every partner is listed whatever its state, so links still TO_BE_ADDED or TO_BE_REMOVED
		// appear too; the state itself is not sent.
		for (LinkPartner partner : channel.getLinkPartners()) {
			partners.add(new LinkPartnerDTO(partner.getDeviceId(), partner.getChannelIndex()));
		}
		sendBackendResponseObject(new DeviceChannelLinksNotificationDTO(accessPoint.getID(), device.getID(), channel.getIndex(), callerID,
				requestID, BackendNotificationType.RESPONSE_LINK_LIST, partners).toJson());
	}

	/**
	 * Reads the channel's links from the device and answers RESPONSE_LINK_LIST.
	 */
	public void handleAskLinksCommand(String callerID, int requestID, final ShareableHMIPAccessPoint accessPoint,
			final ShareableHMIPDevice device, final IChannel channel) {
		ArrayList<Object> tasks = new ArrayList<Object>();
		tasks.add(new RadioTask(device.getID(), FrameContentType.HM_IP_APPLICATION, ApplicationMessageType.LINKS_READ,
				new byte[] { (byte) channel.getIndex() }, ApplicationMessageType.LINKS_DATA, new RadioTask.ResultBuilder() {
					@Override
					public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
						List<LinkPartnerDTO> partners = new ArrayList<LinkPartnerDTO>();
						// The first answer byte is skipped. Each following 4-byte record holds 3
						// address bytes and a channel, and a trailing partial record is ignored.
						// Example: 9 bytes give records at offsets 1 and 5.
						for (int i = 1; i + 4 <= answerData.length; i += 4) {
							String address = ByteArrayUtils.getHexString(Arrays.copyOfRange(answerData, i, i + 3));
							ShareableHMIPDevice partner = accessPoint.getDeviceByAddress(address);
							// The partner id is the known device's id, else the access point's id
							// when the address is its own, else the address as hex.
							String id = partner != null ? partner.getID()
									: address.equals(ByteArrayUtils.getHexString(accessPoint.getAddress())) ? accessPoint.getID() : address;
							partners.add(new LinkPartnerDTO(id, answerData[i + 3]));
						}
						return new DeviceChannelLinksNotificationDTO(accessPointId, device.getID(), channel.getIndex(), callerId, requestId,
								BackendNotificationType.RESPONSE_LINK_LIST, partners).toJson();
					}
				}));
		startDeviceTransaction(accessPoint, device, tasks, callerID, requestID);
	}

	/**
	 * Answers RESPONSE_CONFIG_DATA with the stored link configuration, pending values overlaid.
	 */
	public void handleGetLinkConfigCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final ShareableHMIPDevice device, final IChannel channel, LinkPartnerDTO partnerDTO) {
		final LinkEnd partner = partnerEnd(callerID, requestID, accessPoint, partnerDTO);
		if (partner == null) {
			return;
		}
		// The same key as the set and save commands, built from a new LinkEnd for the requesting
		// channel.
		persist(linkCommand(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_LINK_CONFIGURATION, new LinkEnd(accessPoint, device.getID(),
				channel.getIndex()), partner, new HashMap<String, Object>()), new Handler<JsonObject>() {
			@Override
			public void handle(JsonObject configuration) {
				sendBackendResponseObject(new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channel.getIndex(),
						callerID, requestID, BackendNotificationType.RESPONSE_CONFIG_DATA, configuration.toMap()).toJson());
			}
		});
	}

	/**
	 * Checks the values against the channel type's LINK description, keeps them pending and writes
	 * them to the device; on its acknowledgement they become the current link configuration.
	 */
	public void handleSetLinkConfigCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final ShareableHMIPDevice device, final IChannel channel, LinkPartnerDTO partnerDTO, final Map<String, Object> values) {
		final LinkEnd partner = partnerEnd(callerID, requestID, accessPoint, partnerDTO);
		if (partner == null) {
			return;
		}
		// The requesting channel type's link description is used, also for a central link.
		final ConfigurationDescription description = channel.getChannelDescription().getChannelTypeDescription()
				.getLinkConfigurationDescription();
		if (!isValid(callerID, requestID, accessPoint, device, channel, description, values)) {
			return;
		}
		final LinkEnd self = new LinkEnd(accessPoint, device.getID(), channel.getIndex());
		// As for device configuration, the load waits for the pending save's reply, and the loaded
		// configuration goes with the new values to writeLinkConfiguration.
		persist(linkCommand(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_PENDING_LINK_CONFIGURATION, self, partner, values),
				new Handler<JsonObject>() {
					@Override
					public void handle(JsonObject saved) {
						persist(linkCommand(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_LINK_CONFIGURATION, self, partner,
								new HashMap<String, Object>()), new Handler<JsonObject>() {
							@Override
							public void handle(JsonObject configuration) {
								writeLinkConfiguration(callerID, requestID, accessPoint, self, partner, description, configuration.toMap(), values);
							}
						});
					}
				});
	}

	private void writeLinkConfiguration(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint, final LinkEnd self,
			final LinkEnd partner, ConfigurationDescription description, Map<String, Object> configuration, final Map<String, Object> values) {
		ArrayList<Object> pairs = new ArrayList<Object>();
		try {
			// List numbers are dropped: the index/value pairs of all lists are joined into one
			// byte run, in ascending list and index order. Example: bytes 4→0x25 and 5→0x01 give
			// [4, 0x25, 5, 0x01].
			for (SortedMap<Integer, Integer> list : toMemory(description, configuration, values).values()) {
				for (Map.Entry<Integer, Integer> memoryByte : list.entrySet()) {
					pairs.add(memoryByte.getKey().byteValue());
					pairs.add(memoryByte.getValue().byteValue());
				}
			}
		} catch (ConversionException e) {
			sendBackendResponseObject(new DeviceNotificationDTO(accessPoint.getID(), self.device.getID(), callerID, requestID,
					BackendNotificationType.INVALID_PARAMETER_VALUE).toJson());
			return;
		}
		byte[] pairBytes = new byte[pairs.size()];
		for (int i = 0; i < pairBytes.length; i++) {
			// Each element was added above as a Byte, so the cast unboxes it.
			pairBytes[i] = (Byte) pairs.get(i);
		}
		// Only the requesting end's device is written; on its ACK the values are stored as the
		// current link configuration.
		startDeviceTransaction(accessPoint, self.device, task(self, ApplicationMessageType.LINK_CONFIG_WRITE, self.linkData(partner, pairBytes),
				new Runnable() {
					@Override
					public void run() {
						persist(linkCommand(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_LINK_CONFIGURATION, self, partner, values), null);
					}
				}), callerID, requestID);
	}

	/**
	 * Reads the link configuration from the device and answers RESPONSE_CONFIG_DATA.
	 */
	public void handleAskLinkConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			final ShareableHMIPDevice device, final IChannel channel, LinkPartnerDTO partnerDTO) {
		LinkEnd partner = partnerEnd(callerID, requestID, accessPoint, partnerDTO);
		if (partner == null) {
			return;
		}
		final ConfigurationDescription description = channel.getChannelDescription().getChannelTypeDescription()
				.getLinkConfigurationDescription();
		ArrayList<Object> tasks = new ArrayList<Object>();
		// The request is the link header without pairs; the answer is expected as
		// LINK_CONFIG_DATA.
		tasks.add(new RadioTask(device.getID(), FrameContentType.HM_IP_APPLICATION, ApplicationMessageType.LINK_CONFIG_READ,
				new LinkEnd(accessPoint, device.getID(), channel.getIndex()).linkData(partner, new byte[0]),
				ApplicationMessageType.LINK_CONFIG_DATA, new RadioTask.ResultBuilder() {
					@Override
					public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
						Map<String, Object> values = new HashMap<String, Object>();
						// A null description yields an empty answer.
						for (ConfigurationParameter parameter : description == null ? new ArrayList<ConfigurationParameter>()
								: description.getParameters()) {
							// Each parameter's area is rebuilt from the answer's index/value
							// pairs, read from offset 5 on; bytes the answer lacks stay 0.
							// Example: a parameter at index 4 with length 2 takes the pair (5,
							// 0x10) into area[1].
							byte[] area = new byte[parameter.getAreaLength()];
							for (int i = 5; i + 1 < answerData.length; i += 2) {
								int index = (answerData[i] & 0xFF) - parameter.getIndexByte();
								if (index >= 0 && index < area.length) {
									area[index] = answerData[i + 1];
								}
							}
							// A parameter whose bytes fail conversion is left out of the answer
							// instead of failing it.
							try {
								values.put(parameter.getName(), parameter.getTypeConverter().convertPhysicalToLogical(
										parameter.shiftPhysicalToLogical(area)));
							} catch (ConversionException e) {
								// a value the description cannot take is left out
							}
						}
						return new DeviceChannelValuesNotificationDTO(accessPointId, device.getID(), channel.getIndex(), callerId, requestId,
								BackendNotificationType.RESPONSE_CONFIG_DATA, values).toJson();
					}
				}));
		startDeviceTransaction(accessPoint, device, tasks, callerID, requestID);
	}

	/**
	 * Excludes the device: with force it is removed at once, else it is sent the exclusion first (a
	 * sleeping device is marked TO_BE_EXCLUDED and excluded when it next transmits). The caller is
	 * acknowledged and DEVICE_EXCLUDED published once the device is removed.
	 */
	public void handleExcludeCommand(String callerID, int requestID, final ShareableHMIPAccessPoint accessPoint,
			final ShareableHMIPDevice device, boolean force) {
		// With force, the device is removed and RESPONSE_ACK answered without any radio traffic.
		if (force) {
			removeDevice(accessPoint, device);
			sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
					BackendNotificationType.RESPONSE_ACK));
			return;
		}
		// A sleeping device is marked TO_BE_EXCLUDED and saved first, since its exclusion runs
		// only when it next transmits.
		if (device.getListenerMode().isNonPermanentListener()) {
			device.setInclusionState(InclusionState.TO_BE_EXCLUDED);
			persist(new PersistenceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID()), null);
		}
		ArrayList<Object> tasks = new ArrayList<Object>();
		// The exclusion goes as a network management frame and is acknowledged by an application
		// ACK; only then is the device removed.
		tasks.add(new RadioTask(device.getID(), FrameContentType.HM_IP_NETWORK_MANAGEMENT, NetworkManagementMessageType.EXCLUSION,
				new byte[0], ApplicationMessageType.ACK, new RadioTask.ResultBuilder() {
					@Override
					public JsonObject buildResult(String accessPointId, String callerId, int requestId, byte[] answerData) {
						removeDevice(accessPoint, device);
						return new AccessPointNotificationDTO(accessPointId, callerId, requestId, BackendNotificationType.RESPONSE_ACK).toJson();
					}
				}));
		startDeviceTransaction(accessPoint, device, tasks, callerID, requestID);
	}

	/**
	 * Removes the device from its access point, the shared maps, persistence and its partners' links.
	 */
	private void removeDevice(ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device) {
		// The device leaves the access point's map and both shared maps, all keyed by its id.
		accessPoint.getDeviceMap().remove(device.getID());
		vertx.sharedData().getMap("devicemanagement.hmip.devices").remove(device.getID());
		vertx.sharedData().getMap("devicemanagement.hmip.device.accesspoint").remove(device.getID());
		for (IChannel channel : device.getChannelList()) {
			// For each partner that is a known device channel, the entry back to this channel is
			// removed and REMOVE_LINK stored from the partner's side. The access point and unknown
			// partners have no channel and are skipped. The removal uses a LinkPartner with null
			// state, so it matches only as far as LinkPartner's equals allows.
			for (LinkPartner partner : channel.getLinkPartners()) {
				LinkEnd other = new LinkEnd(accessPoint, partner.getDeviceId(), partner.getChannelIndex());
				if (other.channel != null && other.channel.getLinkPartners().remove(new LinkPartner(device.getID(), channel.getIndex(), null))) {
					other.device.updateLinkConfigPending();
					persist(linkCommand(PersistenceCommandType.PERSISTENCE_COMMAND_REMOVE_LINK, other, new LinkEnd(accessPoint, device.getID(),
							channel.getIndex()), new HashMap<String, Object>()), null);
				}
			}
		}
		// Deleted from persistence last, then announced with caller id "event" and request -1,
		// tied to no request.
		persist(new PersistenceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, device.getID()), null);
		sendBackendResponseObject(new DeviceNotificationDTO(accessPoint.getID(), device.getID(), "event", -1,
				BackendNotificationType.DEVICE_EXCLUDED).toJson());
	}
}
