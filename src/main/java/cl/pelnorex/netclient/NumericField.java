/*
 * A numeric field whose stored numbers are never negative.
 */
package cl.pelnorex.netclient;

import java.math.BigDecimal;

/**
 * 
 * NumericField.
 * 
 * Numeric field.
 * 
 */

final class NumericField extends NumberField {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	NumericField(String fieldName, int fieldLength, int fieldDecimals,
			String fieldDefault) {

		super(fieldName, fieldLength, fieldDecimals, fieldDefault);
	}

	@Override
	public final int getType() {

		return NUMERIC;
	}

	@Override
	public final void setNumber(Message message, int index,
			BigDecimal number) {

		// In strict mode a negative number throws; otherwise its absolute value is stored, so
		// -12.5 becomes 12.5. A null number passes through unchanged.
		if (number != null && number.signum() < 0) {
			if (message.isStrict()) {
				throw new IllegalArgumentException("Number is negative: "
						+ number);
			} else {
				number = number.negate();
			}
		}
		super.setNumber(message, index, number);
	}

}
