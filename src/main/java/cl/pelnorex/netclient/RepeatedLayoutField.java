/*
 * A field made of fieldOccurs items of fieldLength characters each. Index -1 addresses the whole
 * block, and any other index addresses one item through getOffset. Reads and writes go straight to
 * the message text, with no type conversion.
 */
package cl.pelnorex.netclient;

/**
 * 
 * RepeatedLayoutField.
 * 
 * Repeated field.
 * 
 */

final class RepeatedLayoutField extends LayoutField {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	RepeatedLayoutField(String fieldName, int fieldLength, int fieldOccurs,
			String fieldDefault) {

		super(fieldName, fieldLength, 0, fieldDefault);
		// Occurs falls back to the length when not positive, so length 3 with occurs 0 gives 3
		// items and 9 characters.
		this.fieldOccurs = fieldOccurs > 0 ? fieldOccurs : fieldLength;
	}

	@Override
	public final int getType() {

		return LIST;
	}

	private void replaceValue(Message message, int index, String value) {

		final int from, to;
		// With length 5 and occurs 4, index -1 spans 20 characters from fieldOffset, while an item
		// index spans 5.
		if (index == -1) {
			from = fieldOffset;
			to = from + (fieldOccurs * fieldLength);
		} else {
			from = getOffset(index);
			to = from + fieldLength;
		}
		message.replace(from, to, value);
	}

	@Override
	public final void setNull(Message message, int index) {

		replaceValue(message, index, null);
	}

	@Override
	public final String getString(Message message, int index) {

		final int from, to;
		if (index == -1) {
			from = fieldOffset;
			to = from + (fieldOccurs * fieldLength);
		} else {
			from = getOffset(index);
			to = from + fieldLength;
		}
		return message.substring(from, to);
	}

	@Override
	public final void setString(Message message, int index,
			String repeatedField) {

		replaceValue(message, index, repeatedField);
	}

}
