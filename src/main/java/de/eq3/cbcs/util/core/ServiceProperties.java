package de.eq3.cbcs.util.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Holds the server configuration for the process. Values are trimmed; empty ones get the defaults.
 */
public final class ServiceProperties
{
	private static volatile Properties properties = new Properties();

	private ServiceProperties()
	{
	}

	/** Replaces the configuration with a copy of the given properties. */
	public static void init(final Properties newProperties)
	{
		final Properties copy = new Properties();
		if (newProperties != null)
		{
			for (final String key : newProperties.stringPropertyNames())
			{
				copy.setProperty(key, newProperties.getProperty(key));
			}
		}
		properties = copy;
	}

	/** Replaces the configuration with the content of the properties file. */
	public static void init(final String file) throws IOException
	{
		final Properties loaded = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			loaded.load(in);
		}
		properties = loaded;
	}

	public static boolean has(final String key)
	{
		return get(key) != null;
	}

	/** whether the value is longer than minLength */
	public static boolean has(final String key, final int minLength)
	{
		final String value = get(key);
		return value != null && value.length() > minLength;
	}

	/** the trimmed value, or null */
	public static String get(final String key)
	{
		final String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}

	public static String get(final String key, final String defaultValue)
	{
		final String value = get(key);
		return value == null ? defaultValue : value;
	}

	/** true only for "true" (any case) */
	public static boolean getBool(final String key)
	{
		return Boolean.parseBoolean(get(key));
	}

	public static boolean getBool(final String key, final boolean defaultValue)
	{
		final String value = get(key, "");
		return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}

	/** the default when the value is absent or not a decimal integer */
	public static int getInt(final String key, final int defaultValue)
	{
		try
		{
			return Integer.parseInt(get(key));
		}
		catch (final NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static void addOrReplaceConfig(final String key, final String value)
	{
		properties.setProperty(key, value);
	}
}
