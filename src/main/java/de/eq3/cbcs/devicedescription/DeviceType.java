/*
 * Describes one device type by label, id, manufacturer code, update flag and a firmware version
 * range, and picks the first entry of a collection whose range holds a given version. The link
 * back to the owning description is set after construction through setDeviceDescription, which
 * HMIPDeviceDescription calls for each of its types. equals and hashCode cover every field except
 * that back-reference, so the same type attached to two descriptions still compares equal.
 */
package de.eq3.cbcs.devicedescription;

import java.util.Collection;
import java.util.Iterator;

public class DeviceType {

	private final String label;
	private final int id;
	private final int manufacturerCode;
	private boolean updatable;
	private final int minVersion;
	/**
	 * Zero means no upper bound, and the five-argument constructor always sets it to zero.
	 */
	private final int maxVersion;
	private IDeviceDescription deviceDescription;

	public DeviceType( String label, int id, int manufacturerCode,
			boolean updatable, int minVersion, int maxVersion ) {
		this.label = label;
		this.id = id;
		this.manufacturerCode = manufacturerCode;
		this.updatable = updatable;
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
	}

	public DeviceType( String label, int id, int manufacturerCode,
			boolean updatable, int minVersion ) {
		this.label = label;
		this.id = id;
		this.manufacturerCode = manufacturerCode;
		this.updatable = updatable;
		this.minVersion = minVersion;
		this.maxVersion = 0;
	}

	public String getLabel() {
		return label;
	}

	public int getId() {
		return id;
	}

	public int getManufacturerCode() {
		return manufacturerCode;
	}

	public boolean isUpdatable() {
		return updatable;
	}

	public IDeviceDescription getDeviceDescription() {
		return deviceDescription;
	}


	protected void setDeviceDescription(IDeviceDescription deviceDescription) {
		this.deviceDescription = deviceDescription;
	}

	/**
	 * The lower bound is always inclusive. The upper bound is inclusive unless maxVersion is 0,
	 * which leaves the range open. Example: min 3, max 5 accepts 3 to 5 and rejects 6, while min
	 * 3, max 0 accepts 6.
	 */
	boolean isVersionMatching(int version) {
		if (version >= minVersion) {
			if (maxVersion == 0) {
				return true;
			} else {
				if (version <= maxVersion) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first match in iteration order, so where ranges overlap the collection's order
	 * decides. A null collection or no match gives null.
	 */
	public static DeviceType findDeviceTypeByVersion(
			Collection<DeviceType> deviceTypes, int version) {
		if (deviceTypes != null) {
			for (Iterator<DeviceType> iterator = deviceTypes.iterator(); iterator
					.hasNext();) {
				DeviceType devType = iterator.next();

				if (devType.isVersionMatching(version)) {
					return devType;
				}
			}
		}
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.id;
		result = prime * result + this.manufacturerCode;
		result = prime * result + this.maxVersion;
		result = prime * result + this.minVersion;
		result = prime * result + ((this.label == null) ? 0 : this.label.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (this.updatable ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so an instance of a subclass never equals a plain DeviceType.
		if (this.getClass() != obj.getClass())
			return false;
		final DeviceType other = (DeviceType) obj;
		if (this.id != other.id)
			return false;
		if (this.manufacturerCode != other.manufacturerCode)
			return false;
		if (this.maxVersion != other.maxVersion)
			return false;
		if (this.minVersion != other.minVersion)
			return false;
		if (this.label == null) {
			if (other.label != null)
				return false;
		} else if (!this.label.equals(other.label))
			return false;
		if (this.updatable != other.updatable)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "DeviceType [label=" + this.label + ", id=" + this.id
				+ ", manufacturerCode=" + this.manufacturerCode + ", updatable="
				+ this.updatable + ", minVersion=" + this.minVersion
				+ ", maxVersion=" + this.maxVersion + "]";
	}

}
