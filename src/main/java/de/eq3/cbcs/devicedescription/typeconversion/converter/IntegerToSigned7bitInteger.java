/*
 * Scales a number by factor, adds offset and rounds it into one byte holding a 7-bit
 * two's-complement value. The reverse direction sign-extends bit 6 and undoes the offset, then the
 * factor. With factor 2 and offset 1, logical 3 becomes 3*2+1 = 7, and raw 0x07 reads back as
 * (7-1)/2 = 3.0.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.INumberTypeConverter;

public class IntegerToSigned7bitInteger implements INumberTypeConverter {

	private final double factor;
	private final double offset;

	
	public IntegerToSigned7bitInteger(final double factor, final double offset){
		this.factor = factor;
		this.offset = offset;
	}

	@Override
	public byte[] convertLogicalToPhysical(final Object logicalValue) throws ConversionException {
		try {
			// FIXME: ist (int) durch Number korrekt behandelt Float Werte gehen ansonsten dann baden
			double d = ((Number) logicalValue).doubleValue();
			if (this.factor != 1.0) {
				d *= this.factor;
			}
			if (this.offset != 0.0) {
				d += this.offset;
			}
			
			/*
			 * TODO: Effektiver mit Math.floor(val+0.5)?
			 */
			if (d >= 0.0d) {
				// Adding or subtracting 0.5 before the int cast, which truncates toward zero,
				// rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
				d += 0.5d;
			} else {
				d -= 0.5d; // AUFRUNDEN
			}
			
			
			final int dIntValue = (int) d;
			final byte[] physicalValue = new byte[1];
			// Only the low 7 bits are kept, so -3 becomes 0x7D and 64 becomes 0x40, which decodes
			// back as -64.
			System.arraycopy(new byte[] {(byte) (dIntValue & 0x7f)}, 0, physicalValue, 0, 1);
			return physicalValue;
		}
		catch (final Exception e) {
			throw new ConversionException(IntegerToSigned7bitInteger.class, true, e);
		}
	}

	@Override
	public Object convertPhysicalToLogical(final byte[] physicalValue) throws ConversionException {
		
		
		try {
			if(physicalValue.length == 0){
				throw new ArrayIndexOutOfBoundsException(0);
			}
			int iValue = 0;
			for (int i = 0; i < physicalValue.length; i++) {
				iValue <<= 8;
				iValue |= (physicalValue[i] & 0xFF);
			}

			/*
			 * bit 6 is the sign bit of the 7 bit value: sign extend
			 */
			if ((iValue & 0x40) != 0) {
				// Setting all higher bits makes 0x7D read as -3. With several input bytes, which
				// are joined big-endian, only bit 6 of the last byte decides the sign.
				iValue |= 0xFFFFFF80;
			}
			
			/*
			 * Offset und Faktor auflösen
			 */
			double d = iValue;
			d = (d - this.offset) / this.factor; 
			return d;
		}
		catch (final Exception e) {
			throw new ConversionException(IntegerToSigned7bitInteger.class, false, e);
		}

	}

	@Override
	public double getStepGranularity() {
		// One raw step equals 1/factor logical units, for example 0.5 for factor 2.
		return 1.0 / factor;
	}

}
