package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import org.vertx.java.core.Vertx;

/**
 * Handles the network management frames that devices send to an access point.
 */
public final class HMIPNetworkManagementHandler {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPNetworkManagementHandler.class);

	private HMIPNetworkManagementHandler() {
	}

	public static void handleNetworkManagementFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame, Vertx vertx) {
		logger.debug("AP {}: network management frame {} from {}", accessPoint.getID(), frame.getMessageType(),
				ByteArrayUtils.getHexString(frame.getHeader().getSenderAddress()));
	}
}
