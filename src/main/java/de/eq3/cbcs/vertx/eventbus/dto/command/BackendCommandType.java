/*
 * Maps each backend command to the dotted string key it carries on the message bus, and back
 * again. The enum also derives a command's leading category and picks the payload object a caller
 * should fill for it. getByValue turns a received key into a constant and falls back to UNKNOWN.
 * getCategory cuts the key at its first dot. getCommandDTO builds a new, empty payload instance of
 * the class that matches the command.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

/**
 * An enum that contains all possible command types of the access point module.
 * 
 */
public enum BackendCommandType
{
    LIST_ACCESSPOINTS("common.accesspoints.list"),
    LIST_DEVICES("accesspoint.devices.list"),
    INCLUSION_ALL("accesspoint.inclusion.all"),
    INCLUSION_ONE("accesspoint.inclusion.one"),
    INCLUSION_ONE_WITH_KEY("accesspoint.inclusion.one.key"),
    INCLUSION_STOP("accesspoint.inclusion.stop"),
    COPROCESSOR_FACTORY_RESET("accesspoint.coprocessor.reset"),
    COPROCESSOR_GET_DUTY_CYCLE("accesspoint.coprocessor.dutycylce"),
    COPROCESSOR_GET_DEFAULT_IP("accesspoint.coprocessor.defaultIp"),
    COPROCESSOR_READD_LINKPARTNER("accesspoint.coprocessor.linkpartner.set"),

    // device commands
    DEVICE_EXCLUDE("device.exclude"),
    DEVICE_VALUE_SET("device.value.set"),
    DEVICE_VALUE_SET_DEVIANT_ADDRESS("device.value.set.deviant.address"),
    DEVICE_VALUE_GET("device.value.get"),
    DEVICE_SERVICE_ASK("device.service.ask"),
    DEVICE_CONFIG_SET("device.config.set"),
    DEVICE_CONFIG_GET("device.config.get"),
    DEVICE_CONFIG_ASK("device.config.ask"),
    DEVICE_CONFIG_RESTORE("device.config.restore"),
    DEVICE_CONFIG_CLONE("device.config.clone"),
    DEVICE_DO_UPDATE("device.update.do"),
    DEVICE_DO_UPDATE_CANCEL_PENDING("device.update.do.pending.cancel"),

    LINK_CREATE("link.create"),
    LINK_REMOVE("link.remove"),
    LINKS_GET("link.list"),
    LINKS_ASK("link.ask"),
    LINK_CONFIG_SET("link.config.set"),
    LINK_CONFIG_GET("link.config.get"),
    LINK_CONFIG_ASK("link.config.ask"),

    /**
     * Fallback constant: getByValue returns it for any key no other constant matches, and
     * getCommandDTO gives it only a BaseCommandDTO.
     */
    UNKNOWN("");

    /**
     * These strings equal what getCategory returns for the matching commands, e.g. "device" for
     * "device.value.set" and "link" for "link.config.get".
     */
    public static final String BACKEND_COMMAND_CATEGORY_COMMON = "common";
    public static final String BACKEND_COMMAND_CATEGORY_ACCESS_POINT = "accesspoint";
    public static final String BACKEND_COMMAND_CATEGORY_DEVICE = "device";
    public static final String BACKEND_COMMAND_CATEGORY_LINK = "link";

    public static final String BACKEND_COMMAND_SEPERATOR = ".";

    private final String value;

    BackendCommandType(final String value)
    {
        this.value = value;
    }

    /**
     * Linear scan over all constants with exact, case-sensitive String.equals. A null or unmatched
     * key compares false against every constant and so yields UNKNOWN rather than an exception.
     */
    public static BackendCommandType getByValue(final String value)
    {
        for (final BackendCommandType commandType : BackendCommandType.values())
        {
            if (commandType.getValue().equals(value))
            {
                return commandType;
            }
        }
        return UNKNOWN;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Returns the command category of this command.
     * 
     * @return the command category
     */
    public String getCategory()
    {
        // Only the first separator counts, so "accesspoint.coprocessor.linkpartner.set" finds the
        // dot at index 11 and yields "accesspoint".
        final int seperatorIndex = value.indexOf(BACKEND_COMMAND_SEPERATOR);
        // The check is > 0 rather than >= 0, so a key with no dot, or one starting with a dot, is
        // returned whole.
        if (seperatorIndex > 0)
        {
            return value.substring(0, seperatorIndex);
        }
        return value;
    }

    /**
     * Returns an appropriate {@link ICommandDTO} object suitable as payload for this command.
     * 
     * @return an appropriate {@link ICommandDTO}
     */
    public ICommandDTO getCommandDTO()
    {
        // Each call constructs a fresh object, so callers can fill it without affecting other
        // commands. Several commands share one payload class, and any constant not listed falls
        // through to BaseCommandDTO.
        switch (this)
        {
        case COPROCESSOR_FACTORY_RESET:
        case COPROCESSOR_GET_DEFAULT_IP:
        case COPROCESSOR_GET_DUTY_CYCLE:
        case COPROCESSOR_READD_LINKPARTNER:
        case LIST_DEVICES:
        case INCLUSION_STOP:
        case INCLUSION_ALL:
            return new AccessPointCommandDTO();
        case INCLUSION_ONE_WITH_KEY:
            return new DeviceInclusionWithKeyCommandDTO();
        case INCLUSION_ONE:
        case DEVICE_DO_UPDATE:
        case DEVICE_DO_UPDATE_CANCEL_PENDING:
        case DEVICE_SERVICE_ASK:
            return new DeviceCommandDTO();
        case DEVICE_EXCLUDE:
            return new DeviceExclusionCommandDTO();
        case DEVICE_VALUE_SET:
        case DEVICE_CONFIG_SET:
            return new DeviceChannelValuesCommandDTO();
        case DEVICE_VALUE_SET_DEVIANT_ADDRESS:
            return new DeviceChannelValuesDeviantAddressCommandDTO();
        case DEVICE_VALUE_GET:
        case DEVICE_CONFIG_GET:
        case DEVICE_CONFIG_ASK:
        case DEVICE_CONFIG_RESTORE:
        case LINKS_ASK:
        case LINKS_GET:
            return new DeviceChannelCommandDTO();
        case DEVICE_CONFIG_CLONE:
        case LINK_CREATE:
        case LINK_REMOVE:
        case LINK_CONFIG_ASK:
        case LINK_CONFIG_GET:
            return new LinkCommandDTO();
        case LINK_CONFIG_SET:
            return new LinkValuesCommandDTO();
        // LIST_ACCESSPOINTS names no target, so it gets only the base payload.
        case LIST_ACCESSPOINTS:
        case UNKNOWN:
        default:
            return new BaseCommandDTO();
        }
    }
}
