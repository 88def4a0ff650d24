package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * Time bases of a link's times (*_TIME_BASE, 3 bits); the time is base times *_TIME_FACTOR. The largest base with the largest factor means unlimited.
 */
public enum LinkTimeBase {
	BASE_100MS,
	BASE_1S,
	BASE_5S,
	BASE_10S,
	BASE_1M,
	BASE_5M,
	BASE_10M,
	BASE_1H;

	/** the names in declaration order; a parameter's raw value is the position */
	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
