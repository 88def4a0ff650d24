package de.eq3.cbcs.util;

/**
 * Creates the loggers that {@link EQ3LoggerFactory} delegates to. An implementation is loaded by
 * class name (property "Log.Factory"), so it needs a public no-arg constructor.
 */
public interface IEQ3LoggerFactory
{
	IEQ3Logger getLogger(Class<?> clazz);
}
