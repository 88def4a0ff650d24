/*
 * Tests the type converters in both directions with concrete numbers. fails expects a
 * ConversionException: it converts logical to physical when no raw bytes are given, and physical
 * to logical otherwise.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import static org.junit.Assert.*;

import de.eq3.cbcs.devicedescription.typeconversion.*;
import org.junit.Test;

public class ConvertersTest {

	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
		return r;
	}

	private static void fails(ITypeConverter c, Object logical, byte[] raw) {
		try {
			if (raw == null) c.convertLogicalToPhysical(logical);
			else c.convertPhysicalToLogical(raw);
			fail();
		} catch (ConversionException expected) {
		}
	}

	@Test
	public void boolToInteger() throws Exception {
		assertArrayEquals(b(1), new BoolToInteger().convertLogicalToPhysical(true));
		assertArrayEquals(b(0), new BoolToInteger().convertLogicalToPhysical(false));
		// With custom patterns, bytes 0 5 match the false pattern and read as false, while bytes 2
		// 0, which match neither pattern, read as true.
		BoolToInteger c = new BoolToInteger(b(0xC8), b(0x00, 0x05));
		assertArrayEquals(b(0xC8), c.convertLogicalToPhysical(true));
		assertArrayEquals(b(0, 5), c.convertLogicalToPhysical(false));
		assertEquals(false, c.convertPhysicalToLogical(b(0, 5)));
		assertEquals(true, c.convertPhysicalToLogical(b(2, 0)));
		fails(c, "true", null);
	}

	@Test
	public void signed7bit() throws Exception {
		IntegerToSigned7bitInteger c = new IntegerToSigned7bitInteger(1, 0);
		// With 1 and 0, 1.5 rounds to 2, and -2.5 rounds to -3, which in seven-bit two's
		// complement is 0x7D. With 2 and 1, 10 becomes 21 (0x15), and 0x7D reads back as (-3 - 1)
		// / 2 = -2.
		assertArrayEquals(b(2), c.convertLogicalToPhysical(1.5));
		assertArrayEquals(b(0x7D), c.convertLogicalToPhysical(-2.5));
		assertEquals(-3.0, c.convertPhysicalToLogical(b(0x7D)));
		IntegerToSigned7bitInteger s = new IntegerToSigned7bitInteger(2, 1);
		assertArrayEquals(b(0x15), s.convertLogicalToPhysical(10));
		assertEquals(-2.0, s.convertPhysicalToLogical(b(0x7D)));
		fails(s, null, new byte[0]);
	}

	@Test
	public void doubleToIntegerAndSigned() throws Exception {
		DoubleToInteger u = new DoubleToInteger(10, 0);
		// With 10 and 0, 2.2 becomes 22, and 0xFF reads as unsigned 255 / 10 = 25.5. With 2 and 5,
		// 3 becomes 3 * 2 + 5 = 11.
		assertArrayEquals(b(0, 0, 0, 22), u.convertLogicalToPhysical(2.2));
		assertEquals(2.2, u.convertPhysicalToLogical(b(22)));
		assertEquals(25.5, u.convertPhysicalToLogical(b(0xFF)));
		DoubleToInteger o = new DoubleToInteger(2, 5);
		assertArrayEquals(b(0, 0, 0, 11), o.convertLogicalToPhysical(3));
		assertEquals(3.0, o.convertPhysicalToLogical(b(11)));
		fails(u, "2.2", null);
		DoubleToSignedInteger s = new DoubleToSignedInteger(2, 0, 5);
		// -1.5 times 2 is -3, which in five bits is 32 - 3 = 29 (0x1D). Reading 0xFF 0x0F keeps
		// only the low five bits, 15, which gives 7.5.
		assertArrayEquals(b(0, 0, 0, 0x1D), s.convertLogicalToPhysical(-1.5));
		assertEquals(-1.5, s.convertPhysicalToLogical(b(0, 0, 0, 0x1D)));
		assertEquals(7.5, s.convertPhysicalToLogical(b(0xFF, 0x0F)));
	}

	@Test
	public void stringEnum() throws Exception {
		StringEnumToInteger c = new StringEnumToInteger(new String[] { "A", "B", "C" });
		// "C" maps to its index 2 in four bytes; "D" is not listed, and raw 3 is past the last
		// index, so both fail.
		assertArrayEquals(b(0, 0, 0, 2), c.convertLogicalToPhysical("C"));
		assertEquals("B", c.convertPhysicalToLogical(b(0, 0, 0, 1)));
		fails(c, "D", null);
		fails(c, null, b(3));
	}
}
