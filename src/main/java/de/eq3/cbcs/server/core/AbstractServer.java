package de.eq3.cbcs.server.core;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3LoggerFactory;
import de.eq3.cbcs.util.core.ServiceProperties;

/**
 * Base of the servers: sets up what every server needs before it deploys its units.
 */
public abstract class AbstractServer
{
	/**
	 * Installs the logger factory named by the property "Log.Factory" (if set).
	 * 
	 * @throws ClassNotFoundException if that class cannot be found, created or is no logger factory
	 */
	public void start() throws ClassNotFoundException
	{
		final String factoryClassName = ServiceProperties.get("Log.Factory");
		if (factoryClassName == null || factoryClassName.isEmpty())
		{
			return;
		}
		final Class<?> factoryClass = Class.forName(factoryClassName, true, getClass().getClassLoader());
		if (!IEQ3LoggerFactory.class.isAssignableFrom(factoryClass))
		{
			throw new ClassNotFoundException(factoryClassName + " is not an " + IEQ3LoggerFactory.class.getName());
		}
		try
		{
			EQ3LoggerFactory.setLoggerFactory((IEQ3LoggerFactory) factoryClass.getDeclaredConstructor().newInstance());
		}
		catch (final ReflectiveOperationException e)
		{
			throw new ClassNotFoundException("cannot create logger factory " + factoryClassName, e);
		}
	}
}
