package de.eq3.cbcs.util.core;

/**
 * Thrown by a deployment unit that cannot start; the deployment manager then stops the startup.
 */
public class FatalDeploymentException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public FatalDeploymentException(final String message)
	{
		super(message);
	}

	public FatalDeploymentException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
