package de.eq3.cbcs.devicedescription;

/**
 * The operations a parameter allows, as a bit set of READ, WRITE and EVENT.
 */
public class IOOperations {

	public static final byte READ = 1;
	public static final byte WRITE = 2;
	public static final byte EVENT = 4;

	private final byte value;

	public IOOperations(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}

	public boolean isReadable() {
		return (value & READ) != 0;
	}

	public boolean isWritable() {
		return (value & WRITE) != 0;
	}

	/**
	 * @return <code>true</code> if changes of the parameter are reported as events
	 */
	public boolean isEvent() {
		return (value & EVENT) != 0;
	}

	@Override
	public String toString() {
		return (isReadable() ? "R" : "-") + (isWritable() ? "W" : "-") + (isEvent() ? "E" : "-");
	}
}
