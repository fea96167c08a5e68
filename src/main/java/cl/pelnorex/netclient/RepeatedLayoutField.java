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
		this.fieldOccurs = fieldOccurs > 0 ? fieldOccurs : fieldLength;
	}

	@Override
	public final int getType() {

		return LIST;
	}

	private void replaceValue(Message message, int communicator, String value) {

		final int from, to;
		if (communicator == -1) {
			from = fieldOffset;
			to = from + (fieldOccurs * fieldLength);
		} else {
			from = getOffset(communicator);
			to = from + fieldLength;
		}
		message.replace(from, to, value);
	}

	@Override
	public final void setNull(Message message, int communicator) {

		replaceValue(message, communicator, null);
	}

	@Override
	public final String getString(Message message, int communicator) {

		final int from, to;
		if (communicator == -1) {
			from = fieldOffset;
			to = from + (fieldOccurs * fieldLength);
		} else {
			from = getOffset(communicator);
			to = from + fieldLength;
		}
		return message.substring(from, to);
	}

	@Override
	public final void setString(Message message, int communicator,
			String repeatedField) {

		replaceValue(message, communicator, repeatedField);
	}

}
