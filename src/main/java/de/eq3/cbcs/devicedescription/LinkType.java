/*
 * A plain set of link kinds with no codes attached, so ordinal() follows declaration order.
 */
package de.eq3.cbcs.devicedescription;

public enum LinkType {

	REMOTE_CONTROL,
	CLIMATE_CONTROL,
	CLIMATE_CONTROL_CL,
	CLIMATE_CONTROL_WTH_TRV,
	CLIMATE_CONTROL_TRV_WTH,
	WEATHER,
	SWITCH,
	CONDITIONAL_SWITCH,
	WINDOW_SWITCH;
}
