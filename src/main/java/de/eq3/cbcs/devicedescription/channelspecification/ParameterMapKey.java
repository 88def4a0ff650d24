package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * Key of the parameter catalogue: a parameter name and a variant, because one name can have
 * several definitions (e.g. EVENT_DELAY_UNIT "default" and "cts"). A null variant is "default".
 */
public class ParameterMapKey {

	public static final String DEFAULT_VARIANT = "default";

	private final String name;
	private final String variant;

	public ParameterMapKey(String name, String variant) {
		if (name == null) {
			throw new IllegalArgumentException("parameter name is null");
		}
		this.name = name;
		this.variant = variant == null ? DEFAULT_VARIANT : variant;
	}

	public String getName() {
		return name;
	}

	public String getVariant() {
		return variant;
	}

	@Override
	public int hashCode() {
		return 31 * name.hashCode() + variant.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ParameterMapKey)) {
			return false;
		}
		final ParameterMapKey other = (ParameterMapKey) obj;
		return name.equals(other.name) && variant.equals(other.variant);
	}

	@Override
	public String toString() {
		return name + "/" + variant;
	}
}
