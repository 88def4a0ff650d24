package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import org.vertx.java.core.json.JsonObject;

/**
 * Builds the commands to "legacy.interface.registration", answered by {@link InterfaceInitializer}.
 */
public final class LegacyEventBusUtil {

	static final String KEY_COMMAND = "command";
	static final String KEY_INTERFACE_ID = "interface.id";
	static final String KEY_INTERFACE_URL = "interface.url";

	static final String COMMAND_LOAD = "load";
	static final String COMMAND_ADD = "add";
	static final String COMMAND_REMOVE = "remove";

	private LegacyEventBusUtil() {
	}

	/** loads the registered interfaces from the handler file */
	public static JsonObject createLoadLegacyInterfaces() {
		return new JsonObject().putString(KEY_COMMAND, COMMAND_LOAD);
	}

	/** registers (or replaces) the interface with the callback URL */
	public static JsonObject createAddLegacyInterface(String interfaceId, String url) {
		return new JsonObject().putString(KEY_COMMAND, COMMAND_ADD).putString(KEY_INTERFACE_ID, interfaceId)
				.putString(KEY_INTERFACE_URL, url);
	}

	/** unregisters the interface */
	public static JsonObject createRemoveLegacyInterface(String interfaceId) {
		return new JsonObject().putString(KEY_COMMAND, COMMAND_REMOVE).putString(KEY_INTERFACE_ID, interfaceId);
	}
}
