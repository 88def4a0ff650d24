package de.eq3.cbcs.devicedescription;

/**
 * A factory-made link between two channels of a device; none of the device types has one yet.
 */
public class InternalLinkDescription {
}
