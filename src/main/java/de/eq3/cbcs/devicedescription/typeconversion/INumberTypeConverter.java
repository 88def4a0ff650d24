package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * A converter for numeric logical values, which also tells the logical size of one raw step.
 */
public interface INumberTypeConverter extends ITypeConverter {

	/** the logical difference between two neighbouring raw values, e.g. 0.1 for factor 10 */
	double getStepGranularity();

}
