/*
 * Carries out backend commands aimed at a single access point: listing its devices, whitelisting
 * devices for inclusion, switching its inclusion mode and queueing coprocessor transactions. Each
 * method either builds a JSON response and hands it to the inherited sendBackendResponseObject, or
 * adds a transaction to the access point's TransactionManager and calls startTransaction. The
 * inclusion mode, timer ID and timeout timestamp are stored on the shared access point object. A
 * later call to handleSetInclusionModeCommand therefore cancels the timer armed by an earlier one.
 * Both whitelist methods finish by switching the mode to MODE_LIST.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.handler.InclusionTimeoutHandler;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;

import java.util.ArrayList;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.json.JsonObject;

/**
 * This command handler offers high-level management functions on an access
 * point (coprocessor mgmt. inclusion). In this context, errors are very unlikely
 * to happen - there is no way to catch them within this class.
 */
public class AccessPointSubcommandHandler extends AbstractSubcommandHandler
{

    public AccessPointSubcommandHandler(Vertx vertx) {
        super(vertx);
    }

    /**
     * Builds one DeviceDTO per entry of the access point's device map, giving inclusion and update
     * states as enum names. An empty map still sends a RESPONSE_DEVICE_LIST with an empty list.
     */
    public void handleListDevicesCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint) {
        ArrayList<DeviceDTO> deviceDTOs = new ArrayList<>();

        for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
            DeviceTypeDTO deviceTypeDTO = new DeviceTypeDTO(device.getDeviceType().getLabel(), device.getDeviceType().getId(),
                    device.getDeviceType().getManufacturerCode(), device.getDeviceType().isUpdatable(), device.getDeviceDescription().getType());
            DeviceDTO deviceDTO = new DeviceDTO(device.getID(), deviceTypeDTO, device.getFirmwareVersion(),
                    device.getAvailableFirmwareVersion(), device.getInclusionState().name(), device.getUpdateState().name());
            deviceDTOs.add(deviceDTO);
        }

        AccessPointDevicesNotificationDTO notification = new AccessPointDevicesNotificationDTO(accessPoint.getID(), callerID, requestID,
                BackendNotificationType.RESPONSE_DEVICE_LIST, deviceDTOs);
        sendBackendResponseObject(notification.toJson());
    }

    /**
     * Whitelists by device ID alone, then enters MODE_LIST through the normal mode switch, which
     * also re-arms the 30 second inclusion timeout.
     */
    public void handleInclusionWhitelistCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
                                                String deviceID) {
        accessPoint.addToInclusionWhiteList(deviceID);
        handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_LIST);

    }

    /**
     * Wraps the ID and key in InclusionMetadata marked VIA_DEVICE_LOCAL_KEY before whitelisting,
     * then switches to MODE_LIST in the same way as the ID-only variant.
     */
    public void handleInclusionWhitelistCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
                                                String deviceID, byte[] inclusionKey) {
        InclusionMetadata metaData = new InclusionMetadata(deviceID, InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, inclusionKey);
        accessPoint.addToInclusionWhiteList(metaData);
        handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_LIST);
    }

    /**
     * Sends two messages per call: an inclusion-mode event first, then a RESPONSE_ACK to the
     * caller.
     */
    public void handleSetInclusionModeCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
                                              InclusionMode mode) {
        // Clean up, if there was already an inclusion running
        if (accessPoint.getInclusionMode() != InclusionMode.MODE_OFF && accessPoint.getInclusionTimerID() != 0) {
            // A timer ID of 0 counts as no timer, so cancellation happens only when a mode other
            // than MODE_OFF is active and a timer was recorded. For example, with mode MODE_LIST
            // and timer ID 7, timer 7 is cancelled before the new mode is applied.
            vertx.cancelTimer(accessPoint.getInclusionTimerID());
        }

        accessPoint.setInclusionMode(mode);

        if (mode != InclusionMode.MODE_OFF) {
            // The stored timestamp and the timer share the same 30000 ms delay, so the timestamp
            // marks when InclusionTimeoutHandler is due; at a current time of 1000 ms it becomes
            // 31000.
            long timeoutTimestamp = System.currentTimeMillis() + 30000;
            long timerID = vertx.setTimer(30000, new InclusionTimeoutHandler(accessPoint, vertx));
            accessPoint.setInclusionTimeoutTimestamp(timeoutTimestamp);
            accessPoint.setInclusionTimerID(timerID);
            // The event goes out with "event" as caller and -1 as request ID, unlike the
            // acknowledgement below, which carries the caller's own IDs.
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), "event", -1,
                    BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE));
        } else {
            // Switching to MODE_OFF arms no timer and leaves the stored timer ID and timeout
            // timestamp unchanged.
            sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), "event", -1,
                    BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_INACTIVE));
        }
        // The acknowledgement is sent in both branches, after the event notification.
        JsonObject jsonObject = createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_ACK);
        sendBackendResponseObject(jsonObject);
    }

    public void handleCoprocessorFactoryResetCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint) {
        // Send the coprocessor a factoryReset command
        Transaction transaction = TransactionTaskFactory.createAccessPointCoprocessorFactoryResetTransaction(accessPoint,
                callerID, requestID);
        TransactionManager transactionManager = accessPoint.getTransactionManager();
        // startTransaction is called only when addTransaction returns true; otherwise this method
        // sends nothing itself.
        if (transactionManager.addTransaction(transaction)) {
            // Push it to the wire
            startTransaction(accessPoint);
        }
    }

    public void handleCoprocessorGetDutyCycleCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint) {
        // Send the coprocessor a getDutyCycle command
        Transaction transaction = TransactionTaskFactory.createAccessPointCoprocessorGetDutyCycleTransaction(accessPoint,
                callerID, requestID);
        TransactionManager transactionManager = accessPoint.getTransactionManager();
        if (transactionManager.addTransaction(transaction)) {
            // Push it to the wire
            startTransaction(accessPoint);
        }
    }

    public void handleCoprocessorGetDefaultIpCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint) {
        // Send the coprocessor a getDefaultIP command
        Transaction transaction = TransactionTaskFactory.createAccessPointCoprocessorGetDefaultIpTransaction(accessPoint,
                callerID, requestID);
        TransactionManager transactionManager = accessPoint.getTransactionManager();
        if (transactionManager.addTransaction(transaction)) {
            // Push it to the wire
            startTransaction(accessPoint);
        }
    }

    /**
     * A single transaction covers every device known to the access point, so its run time grows
     * with the size of the device map.
     */
    public void handleCoprocessorReaddLinkPartnerCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint) {
        // Send the coprocessor a readdLinkPartner command for every known
        // device - beware, if there are many of those, it can take a while!
        Transaction transaction = TransactionTaskFactory.createAccessPointCoprocessorAddAllDevicesAsLinkPartnerTransaction(accessPoint,
                callerID, requestID);
        TransactionManager transactionManager = accessPoint.getTransactionManager();
        if (transactionManager.addTransaction(transaction)) {
            // Push it to the wire
            startTransaction(accessPoint);
        }
    }
}
