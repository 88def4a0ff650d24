/*
 * Holds what state and configuration parameters share: name, logical and physical type, allowed
 * operations, a type converter and the default, minimum and maximum, all fixed at construction.
 * The constructor first fills in a converter from the logical type when none is given. It then
 * passes the three range values through normalise, which reads logicalType and so must run after
 * that field is set. Only the unit can change later, and setUnit turns null into an empty string
 * so toString can test it with isEmpty.
 */
package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;

/**
 * What state and configuration parameters share. Without a converter one is chosen from the
 * logical type; numeric default/min/max are held as Double for FLOAT, Integer for INTEGER.
 */
public abstract class AbstractParameter {

	private final String name;
	private final LogicalType logicalType;
	private final PhysicalType physicalType;
	private final IOOperations ioOperations;
	private final ITypeConverter typeConverter;
	private final Object defaultValue;
	private final Object minValue;
	private final Object maxValue;
	private String unit = "";

	public AbstractParameter(String name, LogicalType logicalType, PhysicalType physicalType,
			IOOperations ioOperations, ITypeConverter typeConverter, Object defaultValue, Object minValue,
			Object maxValue) throws NoSuchTypeConverterException {
		this.name = name;
		this.logicalType = logicalType;
		this.physicalType = physicalType;
		this.ioOperations = ioOperations;
		// A null converter is replaced here. For ENUM or STRING parameters there is no default, so
		// the constructor throws NoSuchTypeConverterException and such parameters must be given a
		// converter.
		this.typeConverter = typeConverter != null ? typeConverter : defaultConverter(name, logicalType);
		// Runs after logicalType is assigned because normalise depends on it; e.g. an Integer 5
		// default on a FLOAT parameter is stored as Double 5.0.
		this.defaultValue = normalise(defaultValue);
		this.minValue = normalise(minValue);
		this.maxValue = normalise(maxValue);
	}

	private static ITypeConverter defaultConverter(String name, LogicalType logicalType)
			throws NoSuchTypeConverterException {
		switch (logicalType) {
		case BOOLEAN:
		case ACTION:
			return new BoolToInteger();
		case INTEGER:
			return new IntegerToInteger();
		case FLOAT:
			// Factor 1.0 and offset 0.0 are the same values parseConverter in ChannelTypeReader
			// uses when a converter omits them.
			return new DoubleToInteger(1.0, 0.0);
		default:
			throw new NoSuchTypeConverterException("No default converter for " + logicalType + " parameter " + name);
		}
	}

	/**
	 * Any Number becomes a Double for FLOAT and an Integer for INTEGER, and intValue truncates, so
	 * 2.7 becomes 2. Nulls, Booleans, Strings and numbers on other logical types are returned
	 * unchanged.
	 */
	private Object normalise(Object value) {
		if (value instanceof Number) {
			if (logicalType == LogicalType.FLOAT) {
				return ((Number) value).doubleValue();
			}
			if (logicalType == LogicalType.INTEGER) {
				return ((Number) value).intValue();
			}
		}
		return value;
	}

	public String getName() {
		return name;
	}

	public LogicalType getLogicalType() {
		return logicalType;
	}

	public PhysicalType getPhysicalType() {
		return physicalType;
	}

	public IOOperations getIoOperations() {
		return ioOperations;
	}

	public ITypeConverter getTypeConverter() {
		return typeConverter;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public Object getMinValue() {
		return minValue;
	}

	public Object getMaxValue() {
		return maxValue;
	}

	/** the unit, e.g. "V"; "" if none */
	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		// Storing "" instead of null keeps getUnit non-null and lets toString call isEmpty without
		// a check.
		this.unit = unit == null ? "" : unit;
	}

	@Override
	public String toString() {
		// The unit part is left out when the unit is empty.
		return getClass().getSimpleName() + " [name=" + name + ", logicalType=" + logicalType + ", physicalType="
				+ physicalType + ", ops=" + ioOperations + ", default=" + defaultValue + ", min=" + minValue
				+ ", max=" + maxValue + (unit.isEmpty() ? "" : ", unit=" + unit) + "]";
	}
}
