package de.eq3.cbcs.util;

import de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * Hands out loggers, which delegate to the factory set at the time of each call (slf4j until one
 * is set), and watches the log4j configuration file.
 */
public final class EQ3LoggerFactory
{
	private static volatile IEQ3LoggerFactory loggerFactory = new Slf4jLoggerFactory();

	private EQ3LoggerFactory()
	{
	}

	public static IEQ3Logger getLogger(final Class<?> clazz)
	{
		return new DelegatingLogger(clazz);
	}

	/** Sets the factory that all loggers, also those handed out before, delegate to. */
	public static void setLoggerFactory(final IEQ3LoggerFactory factory)
	{
		loggerFactory = factory;
	}

	/** Configures log4j from the file, if it exists, and again whenever it changes, until interrupted. */
	public static void checkConfigurationFileForChanges(final String log4jFile) throws IOException
	{
		final File file = new File(String.valueOf(log4jFile)).getAbsoluteFile();
		if (log4jFile == null || !file.isFile())
		{
			return;
		}
		configure(file);

		final Path directory = file.getParentFile().toPath();
		final Path fileName = file.toPath().getFileName();
		try (WatchService watchService = FileSystems.getDefault().newWatchService())
		{
			// Editors often write a new file and rename it, so a created file counts as a change.
			directory.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
			while (true)
			{
				final WatchKey key;
				try
				{
					key = watchService.take();
				}
				catch (final InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
				boolean changed = false;
				for (final WatchEvent<?> event : key.pollEvents())
				{
					if (event.kind() == StandardWatchEventKinds.OVERFLOW || fileName.equals(event.context()))
					{
						changed = true;
					}
				}
				if (changed && file.isFile())
				{
					configure(file);
				}
				if (!key.reset())
				{
					return; // the directory is gone
				}
			}
		}
	}

	private static void configure(final File file)
	{
		LogManager.resetConfiguration();
		PropertyConfigurator.configure(file.getPath());
	}

	/**
	 * Looks up its delegate again whenever the factory has been replaced.
	 */
	private static final class DelegatingLogger implements IEQ3Logger
	{
		private final Class<?> clazz;
		private volatile IEQ3LoggerFactory boundFactory;
		private volatile IEQ3Logger delegate;

		DelegatingLogger(final Class<?> clazz)
		{
			this.clazz = clazz;
		}

		private IEQ3Logger delegate()
		{
			final IEQ3LoggerFactory factory = loggerFactory;
			IEQ3Logger logger = delegate;
			if (logger == null || boundFactory != factory)
			{
				// a race at most creates a logger twice
				delegate = logger = factory.getLogger(clazz);
				boundFactory = factory;
			}
			return logger;
		}

		@Override
		public boolean isTraceEnabled()
		{
			return delegate().isTraceEnabled();
		}

		@Override
		public boolean isDebugEnabled()
		{
			return delegate().isDebugEnabled();
		}

		@Override
		public void trace(final String message, final Object... arguments)
		{
			delegate().trace(message, arguments);
		}

		@Override
		public void debug(final String message, final Object... arguments)
		{
			delegate().debug(message, arguments);
		}

		@Override
		public void info(final String message, final Object... arguments)
		{
			delegate().info(message, arguments);
		}

		@Override
		public void warn(final String message, final Object... arguments)
		{
			delegate().warn(message, arguments);
		}

		@Override
		public void error(final String message, final Object... arguments)
		{
			delegate().error(message, arguments);
		}
	}
}
