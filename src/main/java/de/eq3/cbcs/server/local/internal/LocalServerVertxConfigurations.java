/*
 * Builds the JSON deployment configs for three verticles from ServiceProperties. Each call creates
 * a fresh JsonObject from the current property values, so a change made through
 * ServiceProperties.init or addOrReplaceConfig is picked up by the next call. Every lookup has a
 * default, so an empty configuration still yields complete objects.
 */
package de.eq3.cbcs.server.local.internal;

import de.eq3.cbcs.util.core.ServiceProperties;

import org.vertx.java.core.json.JsonObject;

/**
 * The deployment configurations of the local server's verticles, taken from the service
 * properties.
 */
public class LocalServerVertxConfigurations {

	public JsonObject getPersistenceConfig() {
		JsonObject config = new JsonObject();
		config.putString("persistence.folder", ServiceProperties.get("Persistence.Folder", "data"));
		return config;
	}

	public JsonObject getLegacyConfig() {
		JsonObject config = new JsonObject();
		// A missing key falls back to 30, because parseInt(null) also throws
		// NumberFormatException; a value such as "abc" falls back to 30 too.
		config.putNumber("responseTimeout", ServiceProperties.getInt("Legacy.ResponseTimeout", 30));
		config.putString("localReplacementUrl", ServiceProperties.get("Legacy.LocalReplacementUrl", "127.0.0.1"));
		config.putNumber("maxRetry", ServiceProperties.getInt("Legacy.MaxRetry", 10));
		// An empty value gives true, while any non-empty value other than "true" (in any case)
		// gives false.
		config.putBoolean("multicallEnabled", ServiceProperties.getBool("Legacy.MulticallEnabled", true));
		config.putString("Legacy.Encoding", ServiceProperties.get("Legacy.Encoding", "UTF-8"));
		return config;
	}

	public JsonObject getFirmwareUpdateLoaderConfig() {
		JsonObject config = new JsonObject();
		config.putString("firmware.folder", ServiceProperties.get("Firmware.Folder", "conf/firmware"));
		return config;
	}
}
