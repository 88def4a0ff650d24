/*
 * Adapts slf4j to IEQ3Logger: getLogger wraps the slf4j logger named after the class, and each
 * wrapper method forwards one call unchanged. EQ3LoggerFactory starts with an instance of this
 * factory. Its delegating loggers ask for a new wrapper only when the factory is replaced, so
 * normally one wrapper is created per logger handed out.
 */
package de.eq3.cbcs.util.logging.slf4j;

import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.IEQ3LoggerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates loggers that write through slf4j. Loaded by class name from the property "Log.Factory".
 */
public class Slf4jLoggerFactory implements IEQ3LoggerFactory
{
	@Override
	public IEQ3Logger getLogger(final Class<?> clazz)
	{
		return new Slf4jLogger(LoggerFactory.getLogger(clazz));
	}

	/**
	 * Passes every call to an slf4j logger, which uses the same "{}" placeholders.
	 */
	private static final class Slf4jLogger implements IEQ3Logger
	{
		private final Logger logger;

		Slf4jLogger(final Logger logger)
		{
			this.logger = logger;
		}

		@Override
		public boolean isTraceEnabled()
		{
			return logger.isTraceEnabled();
		}

		@Override
		public boolean isDebugEnabled()
		{
			return logger.isDebugEnabled();
		}

		@Override
		public void trace(final String message, final Object... arguments)
		{
			// The varargs array goes to slf4j's Object... overload as it is, so the placeholders
			// and a trailing Throwable are handled by slf4j.
			logger.trace(message, arguments);
		}

		@Override
		public void debug(final String message, final Object... arguments)
		{
			logger.debug(message, arguments);
		}

		@Override
		public void info(final String message, final Object... arguments)
		{
			logger.info(message, arguments);
		}

		@Override
		public void warn(final String message, final Object... arguments)
		{
			logger.warn(message, arguments);
		}

		@Override
		public void error(final String message, final Object... arguments)
		{
			logger.error(message, arguments);
		}
	}
}
