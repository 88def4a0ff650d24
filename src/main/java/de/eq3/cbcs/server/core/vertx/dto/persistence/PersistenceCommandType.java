package de.eq3.cbcs.server.core.vertx.dto.persistence;

/**
 * The commands the persistence worker answers on the event bus address "persistence.hmip". They
 * travel by their constant name under the key "persistence.command".
 */
public enum PersistenceCommandType
{
    PERSISTENCE_COMMAND_LOAD_ALL,
    PERSISTENCE_COMMAND_ADD_DEVICE,
    PERSISTENCE_COMMAND_SAVE_DEVICE,
    PERSISTENCE_COMMAND_DELETE_DEVICE,
    PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION,
    PERSISTENCE_COMMAND_LOAD_PENDING_DEVICE_CONFIGURATION,
    PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION,
    PERSISTENCE_COMMAND_SAVE_PENDING_DEVICE_CONFIGURATION,
    PERSISTENCE_COMMAND_ADD_LINK,
    PERSISTENCE_COMMAND_REMOVE_LINK,
    PERSISTENCE_COMMAND_SAVE_LINK_CONFIGURATION,
    PERSISTENCE_COMMAND_SAVE_PENDING_LINK_CONFIGURATION,
    PERSISTENCE_COMMAND_LOAD_LINK_CONFIGURATION;

    /** the command of the given name, null for an absent or unknown name */
    public static PersistenceCommandType getByName(final String name)
    {
        for (final PersistenceCommandType type : values())
        {
            if (type.name().equals(name))
            {
                return type;
            }
        }
        return null;
    }
}
