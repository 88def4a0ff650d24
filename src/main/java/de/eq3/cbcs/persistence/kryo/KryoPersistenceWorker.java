/*
 * Serves persistence commands that arrive on the event bus, keeping each stored device both in an
 * in-memory map and in one Kryo file. start reads every file into the map, then registers a
 * handler that looks up the live device in the shared device map, runs execute and always replies
 * with a status object. Changes reach disk through saveDevice, which turns the device into plain
 * maps and lists, writes them to a temporary file and moves that file over the old one. readDevice
 * reverses that conversion and rejects files of any other format version.
 */
package de.eq3.cbcs.persistence.kryo;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.AbstractPersistency;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDeviceConfiguration;
import de.eq3.cbcs.server.core.persistence.PersistentDeviceLinkConfiguration;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * Answers the {@link PersistenceCommandType} commands, keeping each device in memory and as plain
 * maps and lists in a Kryo file "&lt;folder&gt;/&lt;device id&gt;.kryo", written at once on change.
 */
public class KryoPersistenceWorker extends AbstractPersistency {

	/**
	 * Event bus address on which start registers the command handler.
	 */
	public static final String ADDRESS = "persistence.hmip";
	/**
	 * Shared-data map the handler uses to find the live device for the command's device id.
	 */
	private static final String DEVICES_MAP = "devicemanagement.hmip.devices";
	private static final String FILE_SUFFIX = ".kryo";
	/**
	 * Written into every file; readDevice refuses any file whose "version" is not exactly this
	 * Integer.
	 */
	private static final int FORMAT_VERSION = 1;

	private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(KryoPersistenceWorker.class);

	/**
	 * A single Kryo instance serves both reading at start and every later write.
	 */
	private final Kryo kryo = new Kryo();
	/**
	 * Cache of stored devices by id; insertion order fixes the order in which loadAll lists them.
	 */
	private final Map<String, PersistentDevice> devices = new LinkedHashMap<String, PersistentDevice>();
	/**
	 * Set only in start, so fileOf and saveDevice depend on start having run.
	 */
	private File folder;

	public KryoPersistenceWorker() {
		// fixed ids, so files stay readable whatever else gets registered later
		kryo.register(HashMap.class, 20);
		kryo.register(ArrayList.class, 21);
		kryo.register(LinkedHashMap.class, 22);
		// Classes outside the three registered ones are still accepted and are then written by
		// class name.
		kryo.setRegistrationRequired(false);
	}

	@Override
	public void start() {
		// Taken from the config key "persistence.folder"; when it is absent, "data" is resolved
		// against the working directory.
		folder = new File(container.config().getString("persistence.folder", "data"));
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IllegalStateException("cannot create persistence folder " + folder.getAbsolutePath());
		}
		// listFiles returns null when the folder cannot be listed, which is then treated as an
		// empty folder.
		File[] files = folder.listFiles();
		for (File file : files == null ? new File[0] : files) {
			// Leftovers of an interrupted save are skipped: "abc-1.kryo.tmp" ends in ".tmp", not
			// ".kryo".
			if (file.isFile() && file.getName().endsWith(FILE_SUFFIX)) {
				try {
					// The map key comes from the record inside the file, not from the file name.
					PersistentDevice device = readDevice(file);
					devices.put(device.getDeviceId(), device);
				} catch (IOException | RuntimeException e) {
					log.error("SYSTEM: cannot read stored device " + file.getAbsolutePath(), e);
				}
			}
		}
		vertx.eventBus().registerHandler(ADDRESS, (Message<JsonObject> message) -> {
			PersistenceCommandDTO command = new PersistenceCommandDTO();
			command.init(message.body());
			JsonObject reply;
			try {
				// device is null when the command has no id or the shared map has no entry for it;
				// execute decides whether that matters.
				ShareableHMIPDevice device = command.getDeviceId() == null ? null
						: vertx.sharedData().<String, ShareableHMIPDevice>getMap(DEVICES_MAP).get(command.getDeviceId());
				reply = execute(command, device);
			} catch (RuntimeException e) {
				log.error("SYSTEM: persistence command " + command.getCommandType() + " for " + command.getDeviceId() + " failed", e);
				// Every failure still gets a reply, and it carries the exception's toString, so
				// the sender is never left waiting.
				reply = error(command.getCommandType() + " failed: " + e);
			}
			message.reply(reply);
		});
		log.info("SYSTEM: persistence started with {} stored devices in {}", devices.size(), folder);
	}

	/** the reply: the loaded data, else {"status":"ok"}, or {"status":"error","message":…} */
	private JsonObject execute(PersistenceCommandDTO command, ShareableHMIPDevice device) {
		PersistenceCommandType type = command.getCommandType();
		if (type == null) {
			return error("unknown persistence command");
		}
		int channelIndex = command.getChannelIndex();
		// These two commands run without a live device, so a device already removed from the
		// shared map can still be deleted.
		switch (type) {
		case PERSISTENCE_COMMAND_LOAD_ALL:
			return loadAll();
		case PERSISTENCE_COMMAND_DELETE_DEVICE:
			deleteDevice(command.getDeviceId());
			return ok();
		default:
			break;
		}
		// Every command from here on needs the live device.
		if (device == null) {
			return error("unknown device " + command.getDeviceId());
		}
		PersistentDevice persistentDevice;
		switch (type) {
		case PERSISTENCE_COMMAND_ADD_DEVICE:
			// Builds a new stored device from the live one and writes it, replacing any entry kept
			// under its id.
			saveDevice(PersistentDevice.createNew(device));
			return ok();
		case PERSISTENCE_COMMAND_SAVE_DEVICE:
			// Unlike ADD_DEVICE, this keeps the stored configuration and links and takes only the
			// device data from the live device.
			persistentDevice = loadSpecificDevice(device);
			persistentDevice.setDevice(device);
			saveDevice(persistentDevice);
			return ok();
		case PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION:
			return handleGetDeviceConfigurationCommand(device, channelIndex);
		case PERSISTENCE_COMMAND_LOAD_PENDING_DEVICE_CONFIGURATION:
			return handleGetDevicePendingConfigurationCommand(device, channelIndex);
		case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION:
			saveDeviceConfiguration(device, channelIndex, command.getValues());
			return ok();
		case PERSISTENCE_COMMAND_SAVE_PENDING_DEVICE_CONFIGURATION:
			savePendingDeviceConfiguration(device, channelIndex, command.getValues(), command.isOptimize());
			return ok();
		default:
			break;
		}
		// Every remaining command concerns a link, so it needs a partner id.
		if (command.getLinkPartnerId() == null) {
			return error("no link partner given");
		}
		persistentDevice = loadSpecificDevice(device);
		persistentDevice.attachLinkPartners(device);
		// The partner comes from the command's partner id and channel with state ESTABLISHED, and
		// is passed through channelPartner for this channel.
		LinkPartner linkPartner = PersistentDevice.channelPartner(device, channelIndex,
				new LinkPartner(command.getLinkPartnerId(), command.getLinkPartnerChannel(), LinkState.ESTABLISHED));
		switch (type) {
		case PERSISTENCE_COMMAND_ADD_LINK:
			handleAddDeviceLinkCommand(device, channelIndex, persistentDevice, linkPartner);
			return ok();
		case PERSISTENCE_COMMAND_REMOVE_LINK:
			// The pending configuration for this channel and partner is dropped first, then the
			// current link is removed.
			persistentDevice.getPendingLinkConfigurations().remove(
					persistentDevice.getPendingLinkConfiguration(channelIndex, linkPartner));
			handleRemoveDeviceLinkCommand(channelIndex, persistentDevice, linkPartner);
			return ok();
		case PERSISTENCE_COMMAND_SAVE_LINK_CONFIGURATION:
			handleSaveDeviceLinkConfigurationCommand(device, channelIndex, persistentDevice, linkPartner, command.getValues());
			return ok();
		case PERSISTENCE_COMMAND_SAVE_PENDING_LINK_CONFIGURATION:
			handleSaveDeviceLinkPendingConfigurationCommand(device, channelIndex, persistentDevice, linkPartner,
					command.getValues(), command.isOptimize());
			return ok();
		case PERSISTENCE_COMMAND_LOAD_LINK_CONFIGURATION:
			return handleGetDeviceLinkConfigurationCommand(channelIndex, persistentDevice, linkPartner);
		// Catches any command type not matched by the three switches.
		default:
			return error("unknown persistence command " + type);
		}
	}

	/** every stored device: its record and the partners of its current and pending links */
	private JsonObject loadAll() {
		JsonArray deviceArray = new JsonArray();
		for (PersistentDevice device : devices.values()) {
			// Current links come first, and pending links are appended; an entry equal to one
			// already present appears only once.
			Set<PersistentDeviceLinkConfiguration> links = new LinkedHashSet<PersistentDeviceLinkConfiguration>(device.getLinkConfigurations());
			links.addAll(device.getPendingLinkConfigurations());
			JsonArray linkPartners = new JsonArray();
			for (PersistentDeviceLinkConfiguration link : links) {
				linkPartners.addObject(new JsonObject()
						.putNumber("device.channel", link.getChannelIndex())
						.putString("link.partner.id", link.getLinkPartner().getDeviceId())
						.putNumber("link.partner.channel", link.getLinkPartner().getChannelIndex())
						.putString("link.state", link.getLinkPartner().getState().name()));
			}
			deviceArray.addObject(new JsonObject().putObject("record", new JsonObject(device.getDeviceRecord()))
					.putArray("linkPartners", linkPartners));
		}
		return ok().putArray("devices", deviceArray);
	}

	/** the stored device, or a new one (kept in memory, written with the next save) */
	@Override
	public PersistentDevice loadSpecificDevice(ShareableHMIPDevice device) {
		// A newly created device is only cached here, and its file appears with the next
		// saveDevice.
		PersistentDevice persistentDevice = devices.get(device.getID());
		if (persistentDevice == null) {
			persistentDevice = PersistentDevice.createNew(device);
			devices.put(device.getID(), persistentDevice);
		}
		return persistentDevice;
	}

	@Override
	public void saveDevice(PersistentDevice device) {
		String deviceId = device.getDeviceId();
		// Memory is updated before the write, so after an IOException the cache already holds the
		// new data while the file still holds the old.
		devices.put(deviceId, device);
		File file = fileOf(deviceId);
		// The temporary file sits in the same folder, so the later move stays within one file
		// store and can be atomic.
		File temporaryFile = new File(folder, file.getName() + ".tmp");
		try {
			try (FileOutputStream stream = new FileOutputStream(temporaryFile); Output output = new Output(stream)) {
				kryo.writeClassAndObject(output, toStorable(device));
				output.flush();
				// Forces the bytes to disk before the rename, so the renamed file never points at
				// unwritten data.
				stream.getFD().sync();
			}
			// The file is replaced in one step, so a reader sees either the whole old file or the
			// whole new one.
			Files.move(temporaryFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			// Unchecked, so the handler's catch turns it into an error reply.
			throw new UncheckedIOException("cannot store device " + deviceId, e);
		}
	}

	/**
	 * A device with no file is fine; only a failed delete of an existing file throws.
	 */
	private void deleteDevice(String deviceId) {
		devices.remove(deviceId);
		File file = fileOf(deviceId);
		if (file.exists() && !file.delete()) {
			throw new IllegalStateException("cannot delete " + file.getAbsolutePath());
		}
	}

	private File fileOf(String deviceId) {
		// the id becomes a file name, so it must not reach out of the folder
		if (deviceId == null || !deviceId.matches("[\\w-][\\w.-]*")) {
			throw new IllegalArgumentException("invalid device id " + deviceId);
		}
		return new File(folder, deviceId + FILE_SUFFIX);
	}

	/**
	 * Holds only HashMap, ArrayList, LinkedHashMap, boxed numbers and Strings, so the stored file
	 * does not depend on the persistence classes.
	 */
	private static Map<String, Object> toStorable(PersistentDevice device) {
		Map<String, Object> stored = new HashMap<String, Object>();
		stored.put("version", FORMAT_VERSION);
		stored.put("record", new LinkedHashMap<String, Object>(device.getDeviceRecord()));
		stored.put("configuration", copy(device.getConfiguration().getConfiguration()));
		// An absent pending configuration leaves the key out, and readDevice turns the missing key
		// back into null.
		if (device.getPendingConfiguration() != null) {
			stored.put("pendingConfiguration", copy(device.getPendingConfiguration().getConfiguration()));
		}
		stored.put("links", linksToStorable(device.getLinkConfigurations()));
		stored.put("pendingLinks", linksToStorable(device.getPendingLinkConfigurations()));
		return stored;
	}

	/**
	 * The copy is shallow: each channel map is new, but the values inside are shared with the
	 * device.
	 */
	private static ArrayList<HashMap<String, Object>> copy(List<HashMap<String, Object>> configuration) {
		ArrayList<HashMap<String, Object>> copy = new ArrayList<HashMap<String, Object>>();
		for (Map<String, Object> channelConfiguration : configuration) {
			copy.add(new HashMap<String, Object>(channelConfiguration));
		}
		return copy;
	}

	private static ArrayList<HashMap<String, Object>> linksToStorable(List<PersistentDeviceLinkConfiguration> links) {
		ArrayList<HashMap<String, Object>> stored = new ArrayList<HashMap<String, Object>>();
		for (PersistentDeviceLinkConfiguration link : links) {
			HashMap<String, Object> entry = new HashMap<String, Object>();
			entry.put("channel", link.getChannelIndex());
			entry.put("partnerId", link.getLinkPartner().getDeviceId());
			entry.put("partnerChannel", link.getLinkPartner().getChannelIndex());
			// The state is kept as its enum name and turned back with LinkState.valueOf when read.
			entry.put("state", link.getLinkPartner().getState().name());
			entry.put("values", new HashMap<String, Object>(link.getConfigurationValues()));
			stored.add(entry);
		}
		return stored;
	}

	@SuppressWarnings("unchecked")
	private PersistentDevice readDevice(File file) throws IOException {
		Map<String, Object> stored;
		try (Input input = new Input(new FileInputStream(file))) {
			// A file of a different shape fails with a ClassCastException, which start catches
			// along with IOException.
			stored = (Map<String, Object>) kryo.readClassAndObject(input);
		}
		Object version = stored.get("version");
		// A missing version, or one stored as another number type such as a Long, fails this
		// check.
		if (!Integer.valueOf(FORMAT_VERSION).equals(version)) {
			throw new IOException("unknown format version " + version);
		}
		List<HashMap<String, Object>> pending = (List<HashMap<String, Object>>) stored.get("pendingConfiguration");
		return new PersistentDevice((Map<String, Object>) stored.get("record"),
				new PersistentDeviceConfiguration((List<HashMap<String, Object>>) stored.get("configuration")),
				pending == null ? null : new PersistentDeviceConfiguration(pending),
				linksFromStorable((List<Map<String, Object>>) stored.get("links")),
				linksFromStorable((List<Map<String, Object>>) stored.get("pendingLinks")));
	}

	@SuppressWarnings("unchecked")
	private static List<PersistentDeviceLinkConfiguration> linksFromStorable(List<Map<String, Object>> stored) {
		List<PersistentDeviceLinkConfiguration> links = new ArrayList<PersistentDeviceLinkConfiguration>();
		// A missing list yields an empty list, so older files without pending links still load.
		if (stored != null) {
			for (Map<String, Object> entry : stored) {
				LinkPartner partner = new LinkPartner((String) entry.get("partnerId"), (Integer) entry.get("partnerChannel"),
						LinkState.valueOf((String) entry.get("state")));
				links.add(new PersistentDeviceLinkConfiguration((Integer) entry.get("channel"), partner,
						(Map<String, Object>) entry.get("values")));
			}
		}
		return links;
	}

	/**
	 * Reply for a successful command; loadAll adds "devices" to it.
	 */
	private static JsonObject ok() {
		return new JsonObject().putString("status", "ok");
	}

	/**
	 * Reply for a failed command, with the reason in "message".
	 */
	private static JsonObject error(String message) {
		return new JsonObject().putString("status", "error").putString("message", message);
	}
}
