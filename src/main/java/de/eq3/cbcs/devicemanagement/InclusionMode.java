package de.eq3.cbcs.devicemanagement;

/**
 * Which devices an access point accepts for inclusion: none, any, or those on its whitelist.
 */
public enum InclusionMode {
	MODE_OFF,
	MODE_ALL,
	MODE_LIST;
}
