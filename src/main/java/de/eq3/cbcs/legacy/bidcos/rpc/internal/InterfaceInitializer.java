/*
 * Keeps the shared map of registered centrals and its handler file in step, driven by event bus
 * messages. handle dispatches by command. Load reads the file into the map and replies with a
 * URL-to-id object. Add builds a client, replaces any registration with the same URL, rewrites the
 * file and starts a thread that pushes the devices the central lacks. Remove drops the id and
 * rewrites the file. Every access to the map here locks on the map object itself, and saveClients
 * copies the lines under that lock but writes the file outside it.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * Keeps the registered centrals, by interface id, and their file ("id&lt;TAB&gt;url" lines), and
 * answers the "legacy.interface.registration" commands of {@link LegacyEventBusUtil}.
 */
public class InterfaceInitializer implements Handler<Message<JsonObject>> {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(InterfaceInitializer.class);

	/**
	 * Shared with whoever passes it in; each read and write in this class synchronizes on this map
	 * object, so other code touching it should lock on the same object.
	 */
	private final Map<String, LegacyBackendClient> backendClients;
	/**
	 * Passed to each LegacyBackendClient built here, where null means UTF-8; the handler file
	 * itself is always read and written as UTF-8.
	 */
	private final String encoding;
	/**
	 * Path of the file with one "id<TAB>url" line per central; it is also the base of the links
	 * file path.
	 */
	private final String handlerFile;
	private final Vertx vertx;

	/** The device addresses are not needed. */
	public InterfaceInitializer(Map<String, LegacyBackendClient> backendClients, Map<String, String[]> deviceAddresses,
			String encoding, String handlerFile, Vertx vertx) {
		this.backendClients = backendClients;
		this.encoding = encoding;
		this.handlerFile = handlerFile;
		// The links path is derived once, here, by appending ".links", e.g. "ifaces" gives
		// "ifaces.links".
		LinkUtil.setFile(handlerFile + ".links");
		this.vertx = vertx;
	}

	@Override
	public void handle(Message<JsonObject> message) {
		JsonObject body = message.body();
		// A missing or unknown command matches no branch, so it gets neither an effect nor a
		// reply.
		String command = body.getString(LegacyEventBusUtil.KEY_COMMAND);
		String interfaceId = body.getString(LegacyEventBusUtil.KEY_INTERFACE_ID);
		if (LegacyEventBusUtil.COMMAND_LOAD.equals(command)) {
			// Only load replies; add and remove send no answer.
			message.reply(loadClients());
		} else if (LegacyEventBusUtil.COMMAND_ADD.equals(command)) {
			addClient(interfaceId, body.getString(LegacyEventBusUtil.KEY_INTERFACE_URL));
		} else if (LegacyEventBusUtil.COMMAND_REMOVE.equals(command)) {
			LegacyBackendClient removed;
			// The file is rewritten only when an entry existed, so removing an unknown id leaves
			// it untouched.
			synchronized (backendClients) {
				removed = backendClients.remove(interfaceId);
			}
			if (removed != null) {
				logger.info("Removed legacy interface {} with URL {}", interfaceId, removed.getHttpURL());
				saveClients();
			}
		}
	}

	/** Writes the registered centrals to the handler file, creating its folder if needed. */
	public void saveClients() {
		StringBuilder content = new StringBuilder();
		// Lines are collected under the lock so a concurrent add or remove cannot change the map
		// mid-iteration; the slower disk write happens after the lock is released.
		synchronized (backendClients) {
			for (Map.Entry<String, LegacyBackendClient> entry : backendClients.entrySet()) {
				content.append(entry.getKey()).append('\t').append(entry.getValue().getHttpURL()).append('\n');
			}
		}
		try {
			// getAbsoluteFile resolves a bare name such as "ifaces" against the working directory,
			// so it gets a parent; the null check still covers a root path.
			File folder = new File(handlerFile).getAbsoluteFile().getParentFile();
			if (folder != null) {
				Files.createDirectories(folder.toPath());
			}
			// Files.write truncates, so the file holds exactly the current map; an empty map gives
			// an empty file.
			Files.write(Paths.get(handlerFile), content.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Failures are only logged; the in-memory map keeps the change even when the file does
			// not.
			logger.error("The legacy interfaces could not be saved to " + handlerFile, e);
		}
	}

	/** Loads the centrals of the handler file and answers their interface ids by URL. */
	private JsonObject loadClients() {
		JsonObject loaded = new JsonObject();
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(handlerFile), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A missing file is the normal first start and stays silent; only an existing but
			// unreadable file is logged. Either way the reply is an empty object.
			if (new File(handlerFile).exists())
				logger.error("The legacy interfaces could not be read from " + handlerFile, e);
			return loaded;
		}
		for (String line : lines) {
			String[] parts = line.split("\t", 2);
			if (parts.length != 2 || parts[0].trim().isEmpty() || parts[1].trim().isEmpty())
				continue;
			try {
				// The map is not cleared first, so earlier registrations stay, and a repeated id
				// in the file lets its last line win.
				LegacyBackendClient client = new LegacyBackendClient(parts[0].trim(), parts[1].trim(), encoding);
				synchronized (backendClients) {
					backendClients.put(parts[0].trim(), client);
				}
				// The reply is keyed by URL, so two lines with the same URL leave only the last id
				// in the reply while both ids stay in the map.
				loaded.putString(parts[1].trim(), parts[0].trim());
				logger.info("Loaded legacy interface {} with URL {}", parts[0].trim(), parts[1].trim());
			} catch (MalformedURLException e) {
				// A bad URL skips only its own line; the rest of the file still loads.
				logger.warn("Skipped legacy interface {} with bad URL {}", parts[0].trim(), parts[1].trim());
			}
		}
		return loaded;
	}

	private void addClient(String interfaceId, String url) {
		final LegacyBackendClient client;
		try {
			client = new LegacyBackendClient(interfaceId, url, encoding);
		} catch (MalformedURLException | RuntimeException e) {
			logger.warn("Legacy interface {} not added, bad URL {}", interfaceId, url);
			return;
		}
		synchronized (backendClients) {
			// one registration per callback URL: an older one under another id is replaced
			backendClients.values().removeIf(other -> url.equals(other.getHttpURL()));
			// Runs after removeIf, so re-adding the same id and URL replaces the old client with a
			// fresh one whose retry count is 0.
			backendClients.put(interfaceId, client);
		}
		logger.info("Added legacy interface {} with URL {}", interfaceId, url);
		// The file is written before the device push starts, so the registration is kept even if
		// the central is unreachable.
		saveClients();
		// the central is called from its own thread, never from the event bus handler
		new Thread(() -> sendUnknownDevices(client), "legacy-init-" + interfaceId).start();
	}

	/** Sends newDevices with every device and channel whose address the central does not list. */
	private void sendUnknownDevices(LegacyBackendClient client) {
		String interfaceId = client.getInterfaceId();
		Set<String> knownAddresses = new HashSet<String>();
		try {
			// Non-struct entries are ignored; a struct without ADDRESS adds the string "null".
			for (Object device : client.listDevices(interfaceId)) {
				if (device instanceof Map)
					knownAddresses.add(String.valueOf(((Map<?, ?>) device).get("ADDRESS")));
			}
		} catch (RpcIOException | RpcSerializationException e) {
			// On failure the known set stays empty, so every device is treated as unknown and
			// sent.
			logger.debug("listDevices of interface {} failed, sending all devices: {}", interfaceId, e.getMessage());
		}
		List<DeviceDescription> unknownDevices = new ArrayList<DeviceDescription>();
		try {
			for (DeviceDescription description : DeviceUtil.listDevices(vertx)) {
				if (!knownAddresses.contains(description.getAddress()))
					unknownDevices.add(description);
			}
		} catch (AccessPointNotFoundException e) {
			// Without an access point there is nothing to compare, and the method ends silently.
			return;
		}
		// No call is made when the central already lists every address, so the retry count stays
		// unchanged.
		if (unknownDevices.isEmpty())
			return;
		try {
			client.newDevices(interfaceId, unknownDevices.toArray(new DeviceDescription[unknownDevices.size()]));
			client.resetRetryCount();
		} catch (RpcSerializationException e) {
			logger.debug("newDevices to interface {} failed: {}", interfaceId, e.getMessage());
		} catch (RpcIOException e) {
			logger.debug("newDevices to interface {} failed: {}", interfaceId, e.getMessage());
			client.incRetryCount();
		}
	}
}
