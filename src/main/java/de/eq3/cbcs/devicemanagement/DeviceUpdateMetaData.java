package de.eq3.cbcs.devicemanagement;

/**
 * Progress data of a device's firmware update, kept with the device.
 */
public class DeviceUpdateMetaData {
}
