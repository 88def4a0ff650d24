package de.eq3.cbcs.util.core;

/**
 * Converts between byte arrays and their hexadecimal text (two digits per byte, no separators).
 */
public final class ByteArrayUtils
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private ByteArrayUtils()
	{
	}

	/** upper-case hex, null for null */
	public static String getHexString(final byte[] bytes)
	{
		if (bytes == null)
		{
			return null;
		}
		final char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
			chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

	/** the bytes of hex text (either case), null for null; IllegalArgumentException if not hex */
	public static byte[] getByteArray(final String hex)
	{
		if (hex == null)
		{
			return null;
		}
		if (hex.length() % 2 != 0)
		{
			throw new IllegalArgumentException("hex string of odd length: " + hex);
		}
		final byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			final int high = Character.digit(hex.charAt(2 * i), 16);
			final int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
			{
				throw new IllegalArgumentException("not a hex string: " + hex);
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
