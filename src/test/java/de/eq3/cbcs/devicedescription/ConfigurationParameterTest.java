/*
 * Checks how a configuration parameter moves values into and out of their bits, and which
 * converter its logical type selects. param builds a read-only integer parameter from an index, a
 * bit offset, and byte and bit lengths.
 */
package de.eq3.cbcs.devicedescription;

import static de.eq3.cbcs.devicedescription.LogicalType.*;
import static org.junit.Assert.*;

import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.*;
import org.junit.Test;

public class ConfigurationParameterTest {

	static ConfigurationParameter param(LogicalType type, int index, int bit, int lenByte, int lenBit) throws Exception {
		return new ConfigurationParameter("P", type, PhysicalType.INTEGER, new IOOperations(IOOperations.READ), null,
				1, index, bit, lenByte, lenBit, 0, 0, 1);
	}

	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
		return r;
	}

	@Test
	public void shiftsValuesToAndFromTheirBits() throws Exception {
		ConfigurationParameter unit = param(INTEGER, 1, 6, 0, 2); // EVENT_DELAY_UNIT
		// For two bits at bit 6, logical 3 (binary 11) shifts to 0xC0. Logical 6 keeps only its
		// low bits 10 and gives 0x80. Reading 0xBF takes the top bits 10, which give 2.
		assertArrayEquals(b(0xC0), unit.shiftLogicalToPhysical(b(0, 0, 0, 3)));
		assertArrayEquals(b(0x80), unit.shiftLogicalToPhysical(b(0, 0, 0, 6)));
		assertArrayEquals(b(0x02), unit.shiftPhysicalToLogical(b(0xBF)));

		ConfigurationParameter wide = param(INTEGER, 135, 0, 3, 0);
		assertArrayEquals(b(0x12, 0x34, 0x56), wide.shiftLogicalToPhysical(b(0, 0x12, 0x34, 0x56)));
		assertArrayEquals(b(0x12, 0x34, 0x56), wide.shiftPhysicalToLogical(b(0x12, 0x34, 0x56)));

		ConfigurationParameter crossing = param(INTEGER, 4, 6, 0, 4);
		// 0x0B, binary 1011, is split: its upper bits 10 go into the low bits of the first byte
		// (0x02) and its lower bits 11 into the top of the second byte (0xC0). Reading 0xFE 0xC0
		// ignores the other bits and joins these back into 0x0B.
		assertArrayEquals(b(0x02, 0xC0), crossing.shiftLogicalToPhysical(b(0x0B)));
		assertArrayEquals(b(0x0B), crossing.shiftPhysicalToLogical(b(0xFE, 0xC0)));
	}

	@Test
	public void choosesDefaultConverterByLogicalType() throws Exception {
		assertTrue(param(BOOLEAN, 0, 0, 0, 1).getTypeConverter() instanceof BoolToInteger);
		assertTrue(param(FLOAT, 0, 0, 1, 0).getTypeConverter() instanceof DoubleToInteger);
		try {
			param(ENUM, 0, 0, 1, 0);
			fail();
		} catch (NoSuchTypeConverterException expected) {
		}
	}
}
