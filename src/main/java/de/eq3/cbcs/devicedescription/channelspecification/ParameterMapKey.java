package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * Key of the parameter catalogue: a name and a variant, as one name can have several definitions
 * (e.g. EVENT_DELAY_UNIT "default" and "cts"). A null variant is "default".
 */
public class ParameterMapKey {

	private final String name;
	private final String variant;

	public ParameterMapKey(String name, String variant) {
		this.name = name;
		this.variant = variant == null ? "default" : variant;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return 31 * name.hashCode() + variant.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ParameterMapKey && name.equals(((ParameterMapKey) obj).name)
				&& variant.equals(((ParameterMapKey) obj).variant);
	}

	@Override
	public String toString() {
		return name + "/" + variant;
	}
}
