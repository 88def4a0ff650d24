/*
 * Adds three byte fields for direct execution to the parameter base: an execution code, a data
 * index and a data type. The three constructors differ only in which of these they take. A missing
 * code becomes NOT_WRITEABLE_EXECUTION_CODE, and a missing index or type becomes 0. Every
 * constructor hands the names, converter, default and bounds to AbstractParameter, and the checked
 * exception comes from that call.
 */
package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

public class StateParameter extends AbstractParameter {
	/**
	 * -1 marks a parameter with no direct execution code. The shortest constructor always sets it.
	 */
	public static final byte NOT_WRITEABLE_EXECUTION_CODE = -1;
	private final byte directExecutionCode;
	private final byte dataIndex;
	private final byte dataType;
	
	public StateParameter(String channelParameter, LogicalType logicalType,
			PhysicalType physicalType, IOOperations ioOperations,
			ITypeConverter typeConverter, Object defaultValue, Object minValue, Object maxValue)
			throws NoSuchTypeConverterException {
		super(channelParameter, logicalType, physicalType, ioOperations,
				typeConverter, defaultValue, minValue, maxValue);
		this.directExecutionCode = NOT_WRITEABLE_EXECUTION_CODE;
		this.dataIndex = 0;
		this.dataType = 0;
	}

	/**
	 * For a parameter that has an execution code and a data index but no data type, which is left
	 * at 0.
	 */
	public StateParameter(String channelParameter, LogicalType logicalType,
			PhysicalType physicalType, IOOperations ioOperations,
			ITypeConverter typeConverter, Object defaultValue, Object minValue, Object maxValue, 
			byte directExecutionCode, byte dataIndex)
			throws NoSuchTypeConverterException {
		super(channelParameter, logicalType, physicalType, ioOperations,
				typeConverter, defaultValue, minValue, maxValue);
		this.directExecutionCode = directExecutionCode;
		this.dataIndex = dataIndex;
		this.dataType = 0;
	}

	public StateParameter(String channelParameter, LogicalType logicalType,
			PhysicalType physicalType, IOOperations ioOperations,
			ITypeConverter typeConverter, Object defaultValue, Object minValue, Object maxValue, 
			byte directExecutionCode, byte dataIndex, byte dataType)
			throws NoSuchTypeConverterException {
		super(channelParameter, logicalType, physicalType, ioOperations,
				typeConverter, defaultValue, minValue, maxValue);
		this.directExecutionCode = directExecutionCode;
		this.dataIndex = dataIndex;
		this.dataType = dataType;
	}

	public byte getDirectExecutionCode() {
		return directExecutionCode;
	}
	/**
	 * 
	 * @return byte containing the index of the byte, where the date for this parameter are located.
	 */
	public byte getDataIndex() {
		return dataIndex;
	}

	public byte getDataType() {
		return dataType;
	}

}
