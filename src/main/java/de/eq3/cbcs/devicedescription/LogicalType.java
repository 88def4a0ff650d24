package de.eq3.cbcs.devicedescription;

/**
 * The type of a parameter's value as the central sees it.
 */
public enum LogicalType {
	BOOLEAN,
	INTEGER,
	FLOAT,
	ENUM,
	STRING,
	/**
	 * A trigger without a lasting value (e.g. a key press); carried as a Boolean.
	 */
	ACTION;
}
