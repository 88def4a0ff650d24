package de.eq3.cbcs.util;

/**
 * The logger the server code writes to. Messages use "{}" placeholders that are filled with the
 * arguments in order; the variants taking a Throwable log its stack trace with the message.
 */
public interface IEQ3Logger
{
	boolean isTraceEnabled();

	boolean isDebugEnabled();

	void trace(String message, Object... arguments);

	void trace(String message, Throwable throwable);

	void debug(String message, Object... arguments);

	void debug(String message, Throwable throwable);

	void info(String message, Object... arguments);

	void info(String message, Throwable throwable);

	void warn(String message, Object... arguments);

	void warn(String message, Throwable throwable);

	void error(String message, Object... arguments);

	void error(String message, Throwable throwable);
}
