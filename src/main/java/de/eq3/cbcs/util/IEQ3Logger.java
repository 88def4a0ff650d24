package de.eq3.cbcs.util;

/**
 * The logger the server code writes to. Messages use "{}" placeholders that are filled with the
 * arguments in order; a Throwable as last argument is logged with its stack trace.
 */
public interface IEQ3Logger
{
	boolean isTraceEnabled();

	boolean isDebugEnabled();

	void trace(String message, Object... arguments);

	void debug(String message, Object... arguments);

	void info(String message, Object... arguments);

	void warn(String message, Object... arguments);

	void error(String message, Object... arguments);
}
