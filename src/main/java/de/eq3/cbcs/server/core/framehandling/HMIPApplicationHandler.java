package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import org.vertx.java.core.Vertx;

/**
 * Handles the application frames that devices send to an access point.
 */
public final class HMIPApplicationHandler {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationHandler.class);

	private HMIPApplicationHandler() {
	}

	public static void handleApplicationFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame, byte[] data,
			long timeStamp, Vertx vertx, boolean notifyUnchangedStatus) {
		logger.debug("AP {}: application frame {} from {}", accessPoint.getID(), frame.getMessageType(),
				ByteArrayUtils.getHexString(frame.getHeader().getSenderAddress()));
	}
}
