package de.eq3.cbcs.hmipcommand;

/**
 * A change of the object model (devices, channels) that follows from a change of configuration.
 */
public abstract class AbstractObjectModelCommand {

	/**
	 * @return true when the command was carried out or needs nothing more
	 */
	public abstract boolean executeCommand();
}
