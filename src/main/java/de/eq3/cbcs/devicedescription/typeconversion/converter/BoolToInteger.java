/*
 * Maps a Boolean to one of two fixed byte arrays and maps a byte array back to a Boolean from its
 * first byte. Any failure, such as a null or non-Boolean input, is rethrown as a
 * ConversionException naming this class and the direction.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

public class BoolToInteger implements ITypeConverter{
	
	private final byte[] trueValue;
	private final byte[] falseValue;
	
	
	/**
	 * Defaults to 0x1 True and 0x00 for false
	 */
	public BoolToInteger() {
		this(new byte[] { (byte)0x01 }, new byte[] { (byte) 0x00 });
	}
	
	public BoolToInteger(final byte[] trueValue) {
		this(trueValue, new byte[] { (byte) 0x00 });
	}
	
	public BoolToInteger(final byte[] trueValue, final byte[] falseValue) {
		this.trueValue = trueValue;
		this.falseValue = falseValue;
	}

	@Override
	public byte[] convertLogicalToPhysical(final Object logicalValue) throws ConversionException {
		try{
			if((Boolean) logicalValue){
				// The stored array itself is returned, so a caller that writes into it changes
				// what later calls return.
				return this.trueValue;
			}
			return this.falseValue;
		}catch(final Exception e){
			throw new ConversionException(BoolToInteger.class, true, e);
		}
	}

	@Override
	public Object convertPhysicalToLogical(final byte[] physicalValue) throws ConversionException {
		// An empty array fails on index 0 and is rethrown. Bytes after the first are ignored, so
		// {0x00, 0x01} reads as false.
		try{
			/*
			 * Zero is false, everything else is true
			 */
			if(physicalValue[0] == 0x00){
				return false;
			}
			return true;
		}catch(final Exception e){
			throw new ConversionException(BoolToInteger.class, false, e);
		}
	}

}
