package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.vertx.contract.WaitForCondition;

import org.vertx.java.platform.Verticle;

/**
 * Finishes the inclusion of devices.
 */
@WaitForCondition("persistent.data.loaded")
public class DeviceInclusionAcceptVerticle extends Verticle {
}
