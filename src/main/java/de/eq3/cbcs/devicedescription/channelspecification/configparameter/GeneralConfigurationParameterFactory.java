/*
 * Builds the read-write configuration parameter descriptions and stores them in a caller-supplied
 * map keyed by parameter name and variant, such as "default", "cts" or "sm". fillParameterList is
 * the entry point. It calls two duration helpers that put unit/value pairs straight into the map,
 * and it puts the results of small factory methods that each return one ConfigurationParameter.
 * Each description combines a logical type and an optional converter with a list number, bit
 * index, size, default, minimum and maximum. Nothing is kept between calls; the map passed in is
 * the only thing changed.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.HashMap;

/**
 * Holds only static helpers, and each one gives its parameter READ|WRITE access through a new
 * IOOperations instance.
 */
public class GeneralConfigurationParameterFactory {
	/**
	 * Writes into the given map and returns nothing. HashMap.put replaces an entry whose key is
	 * equal, so running this on an already filled map overwrites these definitions. A
	 * NoSuchTypeConverterException stops the run partway, leaving only the entries put before it.
	 */
	@SuppressWarnings("deprecation")
	public static void fillParameterList(
			HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
			throws NoSuchTypeConverterException {
		// Adds the EVENT_DELAY, TX_MINDELAY and EVENT_RANDOMTIME unit/value pairs, including the
		// "cts" variants of EVENT_DELAY.
		createShortDuration(configurationParameterList);

		// Shared by all four MSG_FOR_POS entries; the last argument of createMsgForPos indexes
		// this array, so 2 picks "OPEN", 1 "CLOSED" and 0 "NO_MSG".
		String[] enumStrings = { "NO_MSG", "CLOSED", "OPEN" };

		// Four 2-bit fields in list 2 at bit indexes 6, 4, 2 and 0, so positions A to D fill eight
		// bits without overlapping.
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_A",
				"default"), createMsgForPos("MSG_FOR_POS_A", 6, enumStrings, 2));
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_B",
				"default"), createMsgForPos("MSG_FOR_POS_B", 4, enumStrings, 1));
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_C",
				"default"), createMsgForPos("MSG_FOR_POS_C", 2, enumStrings, 0));
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_D",
				"default"), createMsgForPos("MSG_FOR_POS_D", 0, enumStrings, 0));

		configurationParameterList.put(new ParameterMapKey("LONG_PRESS_TIME",
				"default"), createLongPressTime());

		configurationParameterList.put(new ParameterMapKey("DBL_PRESS_TIME",
				"default"), createDoublePressTime());

		configurationParameterList.put(new ParameterMapKey("AVERAGING",
				"default"), create8bitInteger("AVERAGING", 122, 5));

		configurationParameterList
				.put(new ParameterMapKey("TX_THRESHOLD_POWER", "default"),
						createTxTresholdPower());

		configurationParameterList.put(new ParameterMapKey(
				"TX_THRESHOLD_ENERGY", "default"), createTxTresholdEnergyCounter());

		// Four one-bit flags share list 132 at bits 3 down to 0, and each defaults to false.
		configurationParameterList.put(new ParameterMapKey(
				"COND_TX_CYCLIC_ABOVE", "default"), createBoolean(
				"COND_TX_CYCLIC_ABOVE", 132, 3, false));

		configurationParameterList.put(new ParameterMapKey(
				"COND_TX_CYCLIC_BELOW", "default"), createBoolean(
				"COND_TX_CYCLIC_BELOW", 132, 2, false));

		configurationParameterList.put(new ParameterMapKey("COND_TX_RISING",
				"default"), createBoolean("COND_TX_RISING", 132, 1, false));

		configurationParameterList
				.put(new ParameterMapKey("COND_TX_FALLING", "default"),
						createBoolean("COND_TX_FALLING", 132, 0, false));

		// Both decision values span the full 0..0xff byte range, with defaults of 200 above and 0
		// below.
		configurationParameterList.put(new ParameterMapKey(
				"COND_TX_DECISION_ABOVE", "default"),
				create8bitInteger("COND_TX_DECISION_ABOVE", 133 , 200));
		configurationParameterList.put(new ParameterMapKey(
				"COND_TX_DECISION_BELOW", "default"),
				create8bitInteger("COND_TX_DECISION_BELOW", 134 , 0));

		// The defaults multiply out to 10000 for HI and 1000 for LO, and the shorter
		// create24bitInteger overload gives both the maximum 0xffffff.
		configurationParameterList
				.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "default"),
						create24bitInteger("COND_TX_THRESHOLD_HI", 135,
								10 * 10 * 100));

		configurationParameterList
				.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "default"),
						create24bitInteger("COND_TX_THRESHOLD_LO", 139,
								10 * 10 * 10));

		// "sm" variant limits the lower threshold to 60000
		configurationParameterList.put(new ParameterMapKey(
				"COND_TX_THRESHOLD_LO", "sm"),
				create24bitInteger("COND_TX_THRESHOLD_LO", 139, 10 * 10 * 10,
						60 * 1000));

		// Adds the POWERUP_ONDELAY and POWERUP_ONTIME unit/value pairs, which use the eight-step
		// unit set.
		createShortHighResolutionDuration(configurationParameterList);

		configurationParameterList
				.put(new ParameterMapKey("POWERUP_JUMPTARGET", "default"),
						create8bitInteger("POWERUP_JUMPTARGET", 145, 0));

		configurationParameterList.put(new ParameterMapKey(
				"LOGIC_COMBINATION", "default"), create8bitInteger(
				"LOGIC_COMBINATION", 146, 0));

		configurationParameterList.put(new ParameterMapKey("REPEAT_ENABLE",
				"default"), createRepeatEnable());

		// EVENT_FILTER_NUMBER (bit 4, width 4) shares list 29 with EVENT_FILTER_PERIOD (bit 0,
		// width 4).
		configurationParameterList.put(new ParameterMapKey(
				"EVENT_FILTER_NUMBER", "default"), create4bitInteger(
				"EVENT_FILTER_NUMBER", 29, 4, 1));

		configurationParameterList
				.put(new ParameterMapKey("EVENT_FILTER_PERIOD", "default"),
						createEventFilterPeriod());

		// List 30 holds BRIGHTNESS_FILTER at bit 4 (4 bits), CAPTURE_WITHIN_INTERVAL at bit 3 and
		// MIN_INTERVAL at bit 0 (3 bits), eight bits in total.
		configurationParameterList.put(new ParameterMapKey(
				"BRIGHTNESS_FILTER", "default"), create4bitInteger(
				"BRIGHTNESS_FILTER", 30, 4, 7));

		configurationParameterList.put(new ParameterMapKey(
				"CAPTURE_WITHIN_INTERVAL", "default"), createBoolean(
				"CAPTURE_WITHIN_INTERVAL", 30, 3, false));

		configurationParameterList.put(new ParameterMapKey("MIN_INTERVAL",
				"default"), create3bitInteger("MIN_INTERVAL", 30, 0, 4));

		// MOTION_ACTIVE_TIME at bit 2 (3 bits) sits above PIR_OPERATION_MODE at bit 0 (2 bits) in
		// list 31.
		configurationParameterList.put(new ParameterMapKey(
				"MOTION_ACTIVE_TIME", "default"), create3bitInteger(
				"MOTION_ACTIVE_TIME", 31, 2, 4));

		configurationParameterList.put(new ParameterMapKey(
				"PIR_OPERATION_MODE", "default"), createPirOperationMode());

		configurationParameterList.put(new ParameterMapKey(
				"LED_DISABLE_CHANNELSTATE", "default"), createBoolean(
				"LED_DISABLE_CHANNELSTATE", 153, 0, false));
		
		
	}

	/**
	 * Each unit is a 2-bit enum at bit index 6 and its value a 6-bit integer (0..63) at bit index
	 * 0 of the same list number. The four unit strings exactly fill two bits, so 63 with unit H is
	 * the largest setting.
	 */
	private static void createShortDuration(
			HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
			throws NoSuchTypeConverterException {
		// OR-ing the READ and WRITE flags with |= keeps the result a byte without an explicit
		// cast, which plain ops | WRITE would need.
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;

		String[] enumStrings = { "100MS", "S", "M", "H" };

		// The "cts" variant defaults to unit 100MS with value 0, while the "default" variant below
		// starts at unit S with value 1. Both keep the ranges 100MS..H and 0..63.
		configurationParameterList.put(new ParameterMapKey(
				"EVENT_DELAY_UNIT", "cts"), new ConfigurationParameter(
				"EVENT_DELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
				new IOOperations(ops), new StringEnumToInteger(enumStrings), 1,
				1, 6, 0, 2, "100MS", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey(
				"EVENT_DELAY_VALUE", "cts"), new ConfigurationParameter(
				"EVENT_DELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
				new IOOperations(ops), null, 1, 1, 0, 0, 6, 0, 0, 63));

		configurationParameterList.put(new ParameterMapKey(
				"EVENT_DELAY_UNIT", "default"), new ConfigurationParameter(
				"EVENT_DELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
				new IOOperations(ops), new StringEnumToInteger(enumStrings), 1,
				1, 6, 0, 2, "S", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey(
				"EVENT_DELAY_VALUE", "default"), new ConfigurationParameter(
				"EVENT_DELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
				new IOOperations(ops), null, 1, 1, 0, 0, 6, 1, 0, 63));

		// TX_MINDELAY is at list 123 and defaults to 30 in unit S.
		configurationParameterList.put(new ParameterMapKey(
				"TX_MINDELAY_UNIT", "default"), new ConfigurationParameter(
				"TX_MINDELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
				new IOOperations(ops), new StringEnumToInteger(enumStrings), 1,
				123, 6, 0, 2, "S", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey(
				"TX_MINDELAY_VALUE", "default"), new ConfigurationParameter(
				"TX_MINDELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
				new IOOperations(ops), null, 1, 123, 0, 0, 6, 30, 0, 63));

		// EVENT_RANDOMTIME is at list 149 and defaults to 1 in unit S.
		configurationParameterList.put(new ParameterMapKey(
				"EVENT_RANDOMTIME_UNIT", "default"),
				new ConfigurationParameter("EVENT_RANDOMTIME_UNIT",
						LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(
								ops), new StringEnumToInteger(enumStrings), 1,
						149, 6, 0, 2, "S", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey(
				"EVENT_RANDOMTIME_VALUE", "default"),
				new ConfigurationParameter("EVENT_RANDOMTIME_VALUE",
						LogicalType.INTEGER, PhysicalType.INTEGER,
						new IOOperations(ops), null, 1, 149, 0, 0, 6, 1, 0, 63));
	}

	/**
	 * Uses a 3-bit unit at bit index 5 and a 5-bit value (0..31) at bit index 0; the eight unit
	 * strings exactly fill the three bits.
	 */
	private static void createShortHighResolutionDuration(
			HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
			throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;

		String[] enumStrings = { "100MS", "1S", "5S", "10S", "1M", "5M", "10M",
				"H" };

		// Both POWERUP pairs default to 0 in unit 100MS. The ONDELAY unit and value carry list
		// numbers 143 and 144, while both ONTIME fields use 147.
		configurationParameterList.put(new ParameterMapKey(
				"POWERUP_ONDELAY_UNIT", "default"), new ConfigurationParameter(
				"POWERUP_ONDELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
				new IOOperations(ops), new StringEnumToInteger(enumStrings), 1,
				143, 5, 0, 3, "100MS", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey(
				"POWERUP_ONDELAY_VALUE", "default"),
				new ConfigurationParameter("POWERUP_ONDELAY_VALUE",
						LogicalType.INTEGER, PhysicalType.INTEGER,
						new IOOperations(ops), null, 1, 144, 0, 0, 5, 0, 0, 31));

		configurationParameterList.put(new ParameterMapKey(
				"POWERUP_ONTIME_UNIT", "default"), new ConfigurationParameter(
				"POWERUP_ONTIME_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
				new IOOperations(ops), new StringEnumToInteger(enumStrings), 1,
				147, 5, 0, 3, "100MS", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey(
				"POWERUP_ONTIME_VALUE", "default"), new ConfigurationParameter(
				"POWERUP_ONTIME_VALUE", LogicalType.INTEGER,
				PhysicalType.INTEGER, new IOOperations(ops), null, 1, 147, 0, 0,
				5, 0, 0, 31));

	}

	/**
	 * Builds a 2-bit enum in list 2 at the given bit index. The default is
	 * enumStrings[indexOfDefaultValue], the minimum the first string and the maximum the last. An
	 * index outside the array throws ArrayIndexOutOfBoundsException, so no parameter is returned.
	 */
	private static ConfigurationParameter createMsgForPos(String paramId,
			int bitIdx, String[] enumStrings, int indexOfDefaultValue)
			throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter(paramId, LogicalType.ENUM,
				PhysicalType.INTEGER, new IOOperations(ops),
				new StringEnumToInteger(enumStrings), 1, 2, bitIdx, 0, 2,
				enumStrings[indexOfDefaultValue], enumStrings[0],
				enumStrings[enumStrings.length - 1]);
	}

	/**
	 * Takes its names from PirOperationMode: the default and minimum are NORMAL and the maximum is
	 * OFF, held as a 2-bit enum at bit 0 of list 31.
	 */
	private static ConfigurationParameter createPirOperationMode()
			throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("PIR_OPERATION_MODE",
				LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
				new StringEnumToInteger(PirOperationMode.getNames()), 1,
				31, 0, 0, 2, PirOperationMode.PIR_OPERATION_MODE_NORMAL
						.toString(),
				PirOperationMode.PIR_OPERATION_MODE_NORMAL.toString(),
				PirOperationMode.PIR_OPERATION_MODE_OFF.toString());

	}

	/**
	 * One byte at list 21; the maximum 25.5 times the first DoubleToInteger argument 10.0 is 255,
	 * the one-byte limit, and the default 0.4 gives 4.
	 */
	private static ConfigurationParameter createLongPressTime()
			throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("LONG_PRESS_TIME", LogicalType.FLOAT,
				PhysicalType.INTEGER, new IOOperations(ops),
				new DoubleToInteger(10.0, 0.0), 1, 21, 0, 1, 0, 0.4, 0, 25.5);
	}

	/**
	 * Same layout and range as LONG_PRESS_TIME, but at list 22 with default 0.
	 */
	private static ConfigurationParameter createDoublePressTime()
			throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("DBL_PRESS_TIME", LogicalType.FLOAT,
				PhysicalType.INTEGER, new IOOperations(ops),
				new DoubleToInteger(10.0, 0.0), 1, 22, 0, 1, 0, 0, 0, 25.5);
	}
	
	/**
	 * Four bits at list 29; 7.5 times 2.0 is 15, the largest 4-bit value, and the default 2 gives
	 * 4.
	 */
	private static ConfigurationParameter createEventFilterPeriod()
			throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("EVENT_FILTER_PERIOD", LogicalType.FLOAT,
				PhysicalType.INTEGER, new IOOperations(ops),
				new DoubleToInteger(2.0, 0.0), 1, 29, 0, 0, 4, 2, 0, 7.5);
	}

	/**
	 * Unlike createBoolean, this flag uses the (1, 0) size pair of create8bitInteger instead of
	 * (0, 1); it is at list 148 and defaults to false.
	 */
	private static ConfigurationParameter createRepeatEnable()
			throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("REPEAT_ENABLE", LogicalType.BOOLEAN,
				PhysicalType.INTEGER, new IOOperations(ops), null, 1, 148, 0, 1,
				0, false, false, true);
	}

	/**
	 * The (1, 0) size pair at bit index 0 matches the maximum 0xff, as (3, 0) matches 0xffffff and
	 * (0, 4) matches 0x0f in the helpers below.
	 */
	private static ConfigurationParameter create8bitInteger(String name,
			int listNumber, int defaultValue) throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter(name, LogicalType.INTEGER,
				PhysicalType.INTEGER, new IOOperations(ops), null, 1,
				listNumber, 0, 1, 0, defaultValue, 0, 0xff);
	}

	/**
	 * Four-bit field with range 0..0x0f; callers pass bit index 4, so it covers the upper half of
	 * eight bits.
	 */
	private static ConfigurationParameter create4bitInteger(String name,
			int listNumber, int bitIndex, int defaultValue)
			throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter(name, LogicalType.INTEGER,
				PhysicalType.INTEGER, new IOOperations(ops), null, 1,
				listNumber, bitIndex, 0, 4, defaultValue, 0, 0x0f);
	}

	/**
	 * Three-bit field with range 0..7; callers place it at bit 0 or bit 2.
	 */
	private static ConfigurationParameter create3bitInteger(String name,
			int listNumber, int bitIndex, int defaultValue)
			throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter(name, LogicalType.INTEGER,
				PhysicalType.INTEGER, new IOOperations(ops), null, 1,
				listNumber, bitIndex, 0, 3, defaultValue, 0, 0x07);
	}

	/**
	 * Delegates with maximum 0x00ffffff (16777215), the largest three-byte value.
	 */
	private static ConfigurationParameter create24bitInteger(String name,
			int listNumber, int defaultValue) throws NoSuchTypeConverterException {
		return create24bitInteger(name, listNumber, defaultValue, 0x00ffffff);
	}

	/**
	 * The caller's maxValue lets a variant narrow the range, as the "sm" COND_TX_THRESHOLD_LO does
	 * with 60000, while the (3, 0) size stays the same.
	 */
	private static ConfigurationParameter create24bitInteger(String name,
			int listNumber, int defaultValue, int maxValue)
			throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter(name, LogicalType.INTEGER,
				PhysicalType.INTEGER, new IOOperations(ops), null, 1,
				listNumber, 0, 3, 0, defaultValue, 0, maxValue);
	}

	/**
	 * One-bit flag at the given bit index with range false..true.
	 */
	private static ConfigurationParameter createBoolean(String name,
			int listNumber, int bitIndex, boolean defaultValue)
			throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter(name, LogicalType.BOOLEAN,
				PhysicalType.INTEGER, new IOOperations(ops), null, 1,
				listNumber, bitIndex, 0, 1, defaultValue, false, true);
	}

	/**
	 * Three bytes at list 124; 167772.15 times 100.0 is 16777215 (0xffffff), and the default 10.0
	 * gives 1000.
	 */
	private static ConfigurationParameter createTxTresholdPower()
			throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("TX_THRESHOLD_POWER",
				LogicalType.FLOAT, PhysicalType.INTEGER,		
				new IOOperations(ops), new DoubleToInteger(100.0, 0.0),
				1, 124, 0, 3, 0, 10.0, 0, 167772.15);
	}
	
	/**
	 * Two bytes at list 150; 6553.5 times 10.0 is 65535, and the default 1000.0 gives 10000.
	 */
	private static ConfigurationParameter createTxTresholdEnergyCounter()
			throws NoSuchTypeConverterException {
		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("TX_THRESHOLD_ENERGY",
				LogicalType.FLOAT, PhysicalType.INTEGER,		
				new IOOperations(ops), new DoubleToInteger(10.0, 0.0),
				1, 150, 0, 2, 0, 1000.0, 0, 6553.5);
	}
}
