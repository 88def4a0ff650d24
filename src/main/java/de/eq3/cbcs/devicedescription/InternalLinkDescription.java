package de.eq3.cbcs.devicedescription;

/**
 * A link between two channels of the same device that exists from the factory on. None of the
 * described device types has one, so it carries no data yet.
 */
public class InternalLinkDescription {

	public InternalLinkDescription() {
	}
}
