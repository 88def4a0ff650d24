package de.eq3.cbcs.vertx.eventbus.dto.notification;

/**
 * The commands a device sends to the central, e.g. a button pressed short or long. The values are
 * the command codes of the radio frame.
 */
public enum CentralDeviceCommandType
{
    UNCONDITIONAL_SWITCH_COMMAND_SHORT_PRESS((byte) 0x01),
    UNCONDITIONAL_SWITCH_COMMAND_LONG_PRESS((byte) 0x02),
    CONDITIONAL_SWITCH_COMMAND_SHORT_PRESS((byte) 0x03),
    CONDITIONAL_SWITCH_COMMAND_LONG_PRESS((byte) 0x04),
    LEVEL_COMMAND_SHORT_PRESS((byte) 0x05),
    LEVEL_COMMAND_LONG_PRESS((byte) 0x06),
    UNKNOWN((byte) -1);

    private final byte value;

    CentralDeviceCommandType(final byte value)
    {
        this.value = value;
    }

    public byte getValue()
    {
        return value;
    }

    /**
     * Returns the type with the given value, UNKNOWN for any other value.
     */
    public static CentralDeviceCommandType fromValue(final int value)
    {
        for (final CentralDeviceCommandType type : values())
        {
            if (type != UNKNOWN && type.value == value)
            {
                return type;
            }
        }
        return UNKNOWN;
    }
}
