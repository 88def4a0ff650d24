/*
 * Maps the integer codes found in notification messages to named types, and picks the payload
 * class used to read each one. getByValue turns a received code into a constant, falling back to
 * UNKNOWN. getNotificationDTO builds a new, empty instance that the caller then fills from the
 * message. Many codes share a payload class, so the constant, not the DTO type, tells
 * notifications apart.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

/**
 * An enum that contains all possible notification types of the access point module.
 * 
 */
public enum BackendNotificationType
{
    /**
     * The codes are not contiguous: nothing uses 24 to 39 or 55. A code therefore cannot be found
     * from a constant's ordinal, which is why getByValue compares the stored values instead.
     */
    UNKNOWN(-1),
    RESPONSE_ACK(0),
    RESPONSE_NAK(1),
    TIMEOUT(2),
    AP_BUSY(3),
    UNKNOWN_ACCESS_POINT(4),
    UNKNOWN_DEVICE(5),
    WRONG_ACCESS_POINT(6),
    UNKNOWN_PARAMETER(7),
    INVALID_PARAMETER_VALUE(8),
    RESPONSE_CONFIG_DATA(9),
    RESPONSE_STATUS_DATA(10),
    INVALID_CHANNEL(11),
    UNREACH(12),
    STACK_BUSY(13),
    DUTY_CYCLE(14),
    SUBSYSTEM_GET_LINKS_FINISHED(15),
    SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED(16),
    TRANSMISSION_PENDING(17),
    INVALID_DEVICE_TYPE(18),
    RESPONSE_DEVICE_LIST(19),
    RESPONSE_ACCESSPOINT_LIST(20),
    RESPONSE_LINK_LIST(21),
    RESPONSE_SERVICE_DATA(22),
    RESPONSE_SERVICE_DATA_FINISHED(23),
    /**
     * The constants from here on use codes from 40 upward, apart from the response and error codes
     * below 24 listed above.
     */
    DEVICE_INCLUDED(40),
    DEVICE_EXCLUDED(41),
    RECEIVED_STATUS_DATA(42),
    RECEIVED_CONFIG_DATA(43),
    DEVICE_REINCLUDED(44),
    ACCESS_POINT_DISCONNECTED(45),
    ACCESS_POINT_CONNECTED(46),
    ACCESS_POINT_KEYPRESS(47),
    DEVICE_READY_FOR_UPDATE(48),
    DUTY_CYCLE_EVENT(49),
    DEVICE_INCLUSION_REQUESTED(50),
    CENTRAL_DEVICE_COMMAND(51),
    ACCESS_POINT_FIRMWARE_INFORMATION(52),
    ACCESS_POINT_RESET(53),
    ACCESS_POINT_INCLUSION_MODE_ACTIVE(54),
    ACCESS_POINT_INCLUSION_MODE_INACTIVE(56),
    DEVICE_INCLUSION_REJECTED(57),
    DEVICE_UPDATE_STATE_CHANGED(58),
    DEFAULT_IP_EVENT(59);

    private final int value;

    BackendNotificationType(final int value)
    {
        this.value = value;
    }

    /**
     * Linear scan comparing the stored ints, so the first equal code wins. Every code listed is
     * unique, and an unlisted code such as 30 returns UNKNOWN.
     */
    public static BackendNotificationType getByValue(final int value)
    {
        for (final BackendNotificationType notificationType : BackendNotificationType.values())
        {
            if (notificationType.getValue() == value)
            {
                return notificationType;
            }
        }
        return UNKNOWN;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Returns an appropriate {@link INotificationDTO} object suitable as payload for this notification.
     * 
     * @return an appropriate {@link INotificationDTO}
     */
    public INotificationDTO getNotificationDTO()
    {
        // A new instance is created on every call, so payloads are never shared between messages.
        // Constants not named in any case fall through to BaseNotificationDTO.
        switch (this)
        {
        case ACCESS_POINT_CONNECTED:
        case ACCESS_POINT_DISCONNECTED:
        case ACCESS_POINT_INCLUSION_MODE_ACTIVE:
        case ACCESS_POINT_INCLUSION_MODE_INACTIVE:
        case ACCESS_POINT_RESET:
            return new AccessPointNotificationDTO();
        case ACCESS_POINT_FIRMWARE_INFORMATION:
            return new AccessPointFirmwareInformationNotificationDTO();
        case ACCESS_POINT_KEYPRESS:
            return new AccessPointKeyPressNotificationDTO();
        case CENTRAL_DEVICE_COMMAND:
            return new CentralDeviceCommandNotificationDTO();
        case DEVICE_EXCLUDED:
        case DEVICE_INCLUSION_REJECTED:
        case DEVICE_INCLUSION_REQUESTED:
        // UNREACH carries a device-level payload, while the neighbouring error codes below use the
        // access point payload.
        case UNREACH:
            return new DeviceNotificationDTO();
        case DEVICE_UPDATE_STATE_CHANGED:
            return new DeviceUpdateStateNotificationDTO();
        case DEVICE_INCLUDED:
        case DEVICE_READY_FOR_UPDATE:
        case DEVICE_REINCLUDED:
        // The device list response shares its payload class with the inclusion and update events
        // above.
        case RESPONSE_DEVICE_LIST:
            return new AccessPointDevicesNotificationDTO();
        case DUTY_CYCLE_EVENT:
            return new AccessPointDutyCycleNotificationDTO();
        case RECEIVED_CONFIG_DATA:
        case RECEIVED_STATUS_DATA:
        case RESPONSE_SERVICE_DATA:
        case RESPONSE_SERVICE_DATA_FINISHED:
        case RESPONSE_STATUS_DATA:
        case RESPONSE_CONFIG_DATA:
            return new DeviceChannelValuesNotificationDTO();
        case RESPONSE_ACCESSPOINT_LIST:
            return new AccessPointListNotificationDTO();
        case DEFAULT_IP_EVENT:
            return new AccessPointDefaultIpNotificationDTO();
        case RESPONSE_LINK_LIST:
            return new DeviceChannelLinksNotificationDTO();
        case UNKNOWN_PARAMETER:
            return new DeviceChannelParameterNotificationDTO();
        // These acknowledgement, busy and error codes get only the access point payload, the same
        // class used for the connection events.
        case AP_BUSY:
        case DUTY_CYCLE:
        case INVALID_CHANNEL:
        case INVALID_DEVICE_TYPE:
        case INVALID_PARAMETER_VALUE:
        case RESPONSE_ACK:
        case RESPONSE_NAK:
        case STACK_BUSY:
        case SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED:
        case SUBSYSTEM_GET_LINKS_FINISHED:
        case TIMEOUT:
        case TRANSMISSION_PENDING:
        case UNKNOWN_ACCESS_POINT:
        case UNKNOWN_DEVICE:
        case WRONG_ACCESS_POINT:
            return new AccessPointNotificationDTO();
        case UNKNOWN:
        default:
            return new BaseNotificationDTO();
        }
    }
}
