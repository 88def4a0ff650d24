package de.eq3.cbcs.devicemanagement;

/**
 * An access point (RF coprocessor) that devices are included into.
 */
public interface IAccessPoint {

	String getID();
}
