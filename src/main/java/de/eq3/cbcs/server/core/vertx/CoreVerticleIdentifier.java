/*
 * Holds the fully qualified class names of the core workers and verticles as string constants, one
 * per unit. They are plain strings, not class literals, so renaming or moving one of these classes
 * is not caught by the compiler and must be repeated here by hand.
 */
package de.eq3.cbcs.server.core.vertx;

/**
 * Class names of the core verticles, as they are staged for deployment.
 */
public final class CoreVerticleIdentifier {

	public static final String WORKER_RFD_HMIP_WRITER = "de.eq3.cbcs.server.core.vertx.HMIPWriterWorker";
	public static final String WORKER_RFD_KEYSERVER = "de.eq3.cbcs.server.core.vertx.keyserver.KeyServerWorker";
	public static final String WORKER_RFD_TRANSACTION_SUBSYSTEM = "de.eq3.cbcs.server.core.vertx.TransactionSubsystemWorker";
	public static final String WORKER_FIRMWARE_UPDATE_LOADER = "de.eq3.cbcs.server.core.vertx.firmware.FirmwareUpdateLoaderWorker";
	public static final String VERTICLE_RFD_API_HANDLER = "de.eq3.cbcs.server.core.vertx.backendhandler.BackendCommandHandler";
	public static final String VERTICLE_RFD_DEVICE_INCLUSION_ACCEPT = "de.eq3.cbcs.server.core.vertx.DeviceInclusionAcceptVerticle";
	public static final String VERTICLE_RFD_HMIP_FRAME_HANDLER = "de.eq3.cbcs.server.core.vertx.IncomingHMIPFrameHandler";
	public static final String VERTICLE_DEVICE_CONFIGURATION_CHANGER = "de.eq3.cbcs.server.core.vertx.DeviceConfigurationChanger";
	public static final String VERTICLE_RFD_FIRMWARE_UPDATE_SUBSYSTEM = "de.eq3.cbcs.server.core.vertx.firmware.FirmwareUpdateSubsystem";

	private CoreVerticleIdentifier() {
	}
}
