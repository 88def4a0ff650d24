package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPNetworkManagementHandler;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.platform.Verticle;

/**
 * This is the main consumer for incoming frames from any access point. It
 * relies on several submodule processors to finally handle the transaction or
 * event to be created by the incoming frame.
 */
@WaitForCondition("persistent.data.loaded")
public class IncomingHMIPFrameHandler extends Verticle implements
        Handler<Message<JsonObject>>
{
    /**
     * Stays true until start() reads the service property.
     */
    private boolean notifyUnchangedStatus = true;
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(IncomingHMIPFrameHandler.class);

    /**
     * Message handler for incoming frames from a connected access point. First
     * of all the JSON object has to be converted into the transfer object,
     * which is an instance, representing incoming frames-specific properties.
     * Then it will be tried to parse the frame data as a generic frame. If this
     * was successful, the frame content type will be retrieved from the header,
     * which is then used to select the application-specific submodule to handle
     * the frame.
     */
    @Override
    public void handle(Message<JsonObject> message) {
        IncomingFrameDTO incomingFrame = new IncomingFrameDTO();
        incomingFrame.init(message.body());
        ConcurrentSharedMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getMap("devicemanagement.hmip.accesspoints");
        // Frames are matched to their access point by the SGTIN carried in the message. If no
        // access point is known for it, the frame is logged as an error and dropped unparsed.
        ShareableHMIPAccessPoint accessPoint = accessPointMap.get(incomingFrame.getAccessPointId());
        if (accessPoint != null) {
            byte[] data = incomingFrame.getFrameData();
            try {
                IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.parseFrameData(data);
                // Only application and network management frames are processed. Other content
                // types are ignored silently.
                switch (frame.getHeader().getFrameContentType()) {
                    case HM_IP_APPLICATION:
                        HMIPApplicationHandler.handleApplicationFrame(accessPoint, frame, data, incomingFrame.getTimeStamp(), vertx, notifyUnchangedStatus);
                        break;
                    case HM_IP_NETWORK_MANAGEMENT:
                        HMIPNetworkManagementHandler.handleNetworkManagementFrame(accessPoint, frame, vertx);
                        break;
                    default:
                        break;
                }
            } catch (InvalidEnumValueException e) {
                // Malformed frames are only traced and dropped. The message gets no reply, and the
                // handler keeps consuming later frames.
                logger.trace("The incoming frame has enumeration parameter with an invalid value", e);
            } catch (InvalidParameterLengthException e) {
                logger.trace("The incoming frame has parameter with an invalid length", e);
            }
        } else {
            logger.error("No AccessPoint found for SGTIN: " + incomingFrame.getAccessPointId());
        }
    }

    /**
     * Register the handler.
     */
    @Override
    public void start() {
        super.start();
        // Every frame published to "rf.in.hmip" arrives in handle().
        vertx.eventBus().registerHandler("rf.in.hmip", this);

        // This runs after the handler is registered, so frames arriving in between use the default
        // of true. Any property value other than "true" (case ignored) turns the notification off.
        notifyUnchangedStatus = Boolean.parseBoolean(ServiceProperties.get("Notify.Unchanged.Status", "true"));
    }
}
