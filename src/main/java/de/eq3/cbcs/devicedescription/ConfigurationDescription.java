package de.eq3.cbcs.devicedescription;

import java.util.ArrayList;
import java.util.List;

/**
 * One paramset of configuration parameters (MASTER, LINK or SERVICE).
 */
public class ConfigurationDescription {

	private final List<ConfigurationParameter> parameters;

	public ConfigurationDescription() {
		this(new ArrayList<ConfigurationParameter>());
	}

	/** The list is stored as given, not copied. */
	public ConfigurationDescription(List<ConfigurationParameter> parameters) {
		this.parameters = parameters != null ? parameters : new ArrayList<ConfigurationParameter>();
	}

	public List<ConfigurationParameter> getParameters() {
		return parameters;
	}

	/** the first parameter with that name, or null */
	public ConfigurationParameter getParameter(String name) {
		for (ConfigurationParameter parameter : parameters) {
			if (parameter.getName().equals(name)) {
				return parameter;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ConfigurationDescription [");
		for (ConfigurationParameter parameter : parameters) {
			sb.append(' ').append(parameter.getName());
		}
		return sb.append(" ]").toString();
	}
}
