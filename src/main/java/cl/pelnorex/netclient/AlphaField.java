/*
 * A fixed-length text field with no decimal places, reporting ALPHA as its type and inheriting all
 * reading and writing.
 */
package cl.pelnorex.netclient;

/**
 * 
 * AlphaField.
 * 
 * Alpha field.
 * 
 */

final class AlphaField extends LayoutField {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	AlphaField(String fieldName, int fieldLength, String fieldDefault) {

		super(fieldName, fieldLength, 0, fieldDefault);
	}

	@Override
	public final int getType() {

		return ALPHA;
	}

}
