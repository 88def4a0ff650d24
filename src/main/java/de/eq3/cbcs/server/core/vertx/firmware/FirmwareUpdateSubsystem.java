package de.eq3.cbcs.server.core.vertx.firmware;

import de.eq3.cbcs.vertx.contract.WaitForCondition;

import org.vertx.java.platform.Verticle;

/**
 * Runs firmware updates of devices. The update transfer is not part of this build yet: the unit
 * deploys and takes no command.
 */
@WaitForCondition("persistent.data.loaded")
public class FirmwareUpdateSubsystem extends Verticle {
}
