/*
 * Feeds a sequence of config-data response frames to the configuration collector. After each frame
 * it checks which list the collector asks for next. At the end it checks that the collected bytes
 * turn into logical values through each parameter's position, width and converter.
 */
package de.eq3.cbcs.server.core.framehandling;

import static de.eq3.cbcs.devicedescription.LogicalType.*;
import static org.junit.Assert.*;

import de.eq3.cbcs.devicedescription.*;
import de.eq3.cbcs.devicedescription.typeconversion.*;
import de.eq3.cbcs.devicedescription.typeconversion.converter.*;
import de.eq3.cbcs.protocol.hmip.*;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceChannelConfigurationMapKey;
import java.util.*;
import org.junit.Test;

public class DynamicConfigurationSuckerTest {

	/**
	 * Parameter descriptions keyed by list number. The sorted map yields lists 0, 1 and 3 in
	 * order; list 2 has no entry.
	 */
	private final TreeMap<Integer, HashMap<String, ConfigurationParameter>> lists = new TreeMap<>();

	/**
	 * Adds one parameter to its list. Index is the byte address, bit is the start bit, and the
	 * width is given as whole bytes plus extra bits.
	 */
	private void add(String name, LogicalType type, ITypeConverter c, int list, int index, int bit, int bytes, int bits)
			throws Exception {
		lists.computeIfAbsent(list, k -> new HashMap<>()).put(name, new ConfigurationParameter(name, type,
				PhysicalType.INTEGER, new IOOperations((byte) 1), c, list, index, bit, bytes, bits, 0, 0, 0));
	}

	/**
	 * Each int is cut down to a byte, so 134 and 0xFF still fit. The frame is built and then
	 * parsed again to get the response object the collector reads.
	 */
	private static ResponseConfigurationDataFrame frame(int... data) throws Exception {
		byte[] d = new byte[data.length];
		for (int i = 0; i < d.length; i++) d[i] = (byte) data[i];
		byte[] radio = HomeMaticIPFrameFactory.createFrame(FrameContentType.HM_IP_APPLICATION, (byte) 7,
				new byte[3], new byte[3], ApplicationMessageType.CONFIG_DATA, d);
		return new ResponseConfigurationDataFrame(HomeMaticIPFrameFactory.parseFrameData(radio));
	}

	@Test
	public void placesReceivedBytesAndAsksForTheNextList() throws Exception {
		add("BAT", FLOAT, new DoubleToInteger(10, 0), 0, 2, 0, 1, 0);
		add("UNIT", ENUM, new StringEnumToInteger(new String[] { "100MS", "S", "M", "H" }), 1, 1, 6, 0, 2);
		add("VALUE", INTEGER, null, 1, 1, 0, 0, 6);
		add("WIDE", INTEGER, null, 1, 135, 0, 3, 0);
		add("FLAG", BOOLEAN, null, 3, 0, 0, 0, 1);
		DynamicConfigurationSucker s = new DynamicConfigurationSucker(new DeviceChannelConfigurationMapKey("D", 1), lists);

		// List 0 is complete, so list 1 comes next. The 22 placed at address 2 later reads as BAT
		// 22 / 10 = 2.2.
		assertEquals(1, s.addResponseData(frame(0, 0, 1, 2, 22, 3, 0x7F)));
		// List 1 still lacks address 135, so 1 is asked for again. 0x85 at address 1 splits into
		// bits 6-7 = 2 ("M" for UNIT) and bits 0-5 = 5 for VALUE.
		assertEquals(1, s.addResponseData(frame(1, 1, 0, 1, 0x85, 134, 0xFF)));
		// Bytes 1, 2 and 3 at addresses 135 to 137 form WIDE as 0x010203. List 2 has no
		// parameters, so list 3 is requested next.
		assertEquals(3, s.addResponseData(frame(1, 1, 1, 135, 1, 136, 2, 137, 3, 138, 0xFF)));
		// With list 3 filled there is nothing left to ask for.
		assertEquals(DynamicConfigurationSucker.FINISHED_PARAMETERLIST_NUMBER, s.addResponseData(frame(3, 1, 1, 0, 1)));

		Map<String, Object> values = s.getLogicalValuesFromData();
		assertEquals(2.2, values.get("BAT"));
		assertEquals("M", values.get("UNIT"));
		assertEquals(5, values.get("VALUE"));
		assertEquals(0x010203, values.get("WIDE"));
		assertEquals(true, values.get("FLAG"));
	}
}
