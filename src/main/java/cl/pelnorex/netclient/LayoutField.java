package cl.pelnorex.netclient;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * This is the abstract class that defines a field of a message record layout.
 * 
 * @see Layout
 * @see Message
 */
public abstract class LayoutField implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Field type code for alphanumeric field.
	 */
	public static final int ALPHA = 0;

	/**
	 * Field type code for date field.
	 */
	public static final int DATE = 1;

	/**
	 * Field type code for start list field.
	 */
	public static final int LIST = 2;

	/**
	 * Field type code for end list field.
	 */
	public static final int LISTEND = 3;

	/**
	 * Field type code for numeric field.
	 */
	public static final int NUMERIC = 4;

	/**
	 * Field type code for RUT field.
	 */
	public static final int RUT = 5;

	/**
	 * Field type code for signed field.
	 */
	public static final int SIGNED = 6;

	/**
	 * Field type code for text field.
	 */
	public static final int TEXT = 7;

	/**
	 * Default value as defined in the layout, or null.
	 */
	final String fieldDefval;

	/**
	 * Field name.
	 */
	final String fieldName;

	/**
	 * Number of decimal places.
	 */
	final int fieldScale;

	/**
	 * Parent list field or null.
	 */
	RepeatedLayoutField fieldParent;

	/**
	 * Trimmed default value (empty if none).
	 */
	String fieldDefault;

	/**
	 * Length for each occurrence.
	 */
	int fieldLength;

	/**
	 * Offset in layout record.
	 */
	int fieldOffset;

	/**
	 * Number of occurrences (always 1 for non-list fields).
	 */
	int fieldOccurs;

	/**
	 * Creates a layout field.
	 *
	 * @param name   Field name.
	 * @param length Field length (greater than 0).
	 * @param scale  Decimal places (0 to length).
	 * @param defval Default value or null.
	 * @throws NullPointerException     Field name is null or empty.
	 * @throws IllegalArgumentException Invalid length or scale.
	 */
	LayoutField(String name, int length, int scale, String defval) {
		super();

		// An empty name is reported as a NullPointerException, the same way as a null name.
		if (name == null || name.isEmpty()) {
			throw new NullPointerException("name is null");
		}

		if (length <= 0) {
			throw new IllegalArgumentException("Invalid length: " + length);
		}

		// The scale may be from 0 up to the full length, so an all-decimal field is allowed.
		if (scale < 0 || scale > length) {
			throw new IllegalArgumentException("Invalid scale: " + scale);
		}

		this.fieldDefval = defval;
		this.fieldScale = scale;
		this.fieldName = name;
		// The trimmed default is what setDefault writes. The untrimmed one is kept so toString can
		// reproduce the rule line exactly.
		this.fieldDefault = (defval != null ? defval.trim() : "");
		this.fieldLength = length;

		this.fieldParent = null;
		this.fieldOffset = 0;
		// Occurrences stay at 1 until attach places the field under a list.
		this.fieldOccurs = 1;
	}

	/**
	 * Gets the field type code.
	 * 
	 * @return Type code.
	 */
	public abstract int getType();

	/**
	 * Gets the field name.
	 * 
	 * @return Name.
	 */
	public String getName() {
		return this.fieldName;
	}

	/**
	 * Gets the field length (length of single occurrence).
	 * 
	 * @return Length.
	 */
	public int getLength() {
		return this.fieldLength;
	}

	/**
	 * Gets the number of decimal places.
	 * 
	 * @return Number of decimals (0 is default).
	 */
	public int getScale() {
		return this.fieldScale;
	}

	/**
	 * Gets the number of occurrences for list fields, or 1 if scalar field.
	 * 
	 * @return Occurrences (always 1 for non-list fields).
	 */
	public int getOccurs() {
		return this.fieldOccurs;
	}

	/**
	 * Gets the definition default value from the layout definition.
	 * 
	 * @return Default value or null if no entry.
	 */
	public String getDefinedDefault() {
		return this.fieldDefval;
	}

	/**
	 * Gets the default value for the field.
	 * 
	 * @return Default value.
	 */
	public String getDefault() {
		return this.fieldDefault;
	}

	/**
	 * Sets the field to its default value.
	 * 
	 * @param message Layout record.
	 * @param index   Occurrence number (0 if scalar field or first item of list).
	 * @throws IndexOutOfBoundsException Invalid field occurrence.
	 */
	public void setDefault(Message message, int index) {
		setString(message, index, getDefault());
	}

	/**
	 * Attaches this field to a RepeatedLayoutField.
	 * 
	 * @param fieldParent Parent list or null if top-level field.
	 * @param fieldOffset Field offset in layout record.
	 * @return Field length.
	 */
	final int attach(RepeatedLayoutField fieldParent, int fieldOffset) {
		this.fieldParent = fieldParent;

		if (this.fieldParent != null) {
			// A field inside a list takes the list's occurrence count. Its own offset stays
			// relative to one list item.
			this.fieldOccurs = this.fieldParent.getOccurs();
		}

		this.fieldOffset = fieldOffset;

		// Returning the length lets the caller advance the running record length in the same step.
		return fieldLength;
	}

	/**
	 * Gets the parent of this field.
	 * 
	 * @return List parent (a RepeatedLayoutField object) or null if no parent.
	 */
	public LayoutField getParent() {
		return fieldParent;
	}

	/**
	 * Gets the offset of specified field occurrence in a layout record. Fields in
	 * a list are located through the offset of the parent occurrence.
	 * 
	 * @param index Occurrence number.
	 * @return Offset (0 is first character in record).
	 * @throws IndexOutOfBoundsException Invalid field occurrence.
	 */
	public int getOffset(int index) {
		// A field inside a list is located by the offset of its parent's occurrence plus its own
		// offset within one item. Bounds are then checked by the parent. For example, a list at 10
		// with 5-character items and a child at 2 puts index 1 at 10 + 5 + 2 = 17.
		if (fieldParent != null)
			return fieldParent.getOffset(index) + fieldOffset;

		// A top-level field has one occurrence, so only index 0 is valid.
		if (index < 0 || index >= fieldOccurs)
			throw new IndexOutOfBoundsException("Index out-of-bounds: " + index);

		return fieldOffset + fieldLength * index;
	}

	/**
	 * Gets the raw field data.
	 *
	 * @param message Layout record.
	 * @param index   Occurrence number (0 if scalar field or first item of list).
	 * @return Data.
	 * @throws IndexOutOfBoundsException Invalid field occurrence.
	 */
	public String getData(Message message, int index) {
		int i = getOffset(index);
		return message.substring(i, i + fieldLength);
	}

	/**
	 * Sets the raw field data. This method does not perform any format
	 * verifications on the data.
	 * 
	 * @param message Layout record.
	 * @param index   Occurrence number (0 if scalar field or first item of list).
	 * @param data    Data or null.
	 * @throws IndexOutOfBoundsException Invalid field occurrence.
	 * @throws IllegalArgumentException  Value is too long for this field (strict
	 *                                   policy only).
	 */
	public void setData(Message message, int index, String data) {
		// Overlong data is rejected only in strict mode. Otherwise it is handed to replace as it
		// stands.
		if (message.isStrict() && data != null && data.length() > fieldLength) {
			throw new IllegalArgumentException("Value is too long: " + data);
		}

		int i = getOffset(index);
		message.replace(i, i + fieldLength, data);
	}

	/**
	 * Checks if the field data starts with the NULL flag character (char 26).
	 *
	 * @param message Layout record.
	 * @param index   Occurrence number (0 if scalar field or first item of list).
	 * @return True if field data is NULL.
	 * @throws IndexOutOfBoundsException Invalid field occurrence.
	 */
	public boolean isNull(Message message, int index) {
		int i = getOffset(index);
		int j = i + fieldLength;

		// Only the first character is tested. A zero-length field or an offset past the data is
		// never null.
		return i < message.myData.length && j > i && message.myData[i] == '\u001a';
	}

	/**
	 * Sets the field data to null.
	 * 
	 * @param message Layout record.
	 * @param index   Occurrence number (0 if scalar field or first item of list).
	 * @throws IndexOutOfBoundsException Invalid field occurrence.
	 */
	public void setNull(Message message, int index) {
		// Null data is passed to replace, which decides what a null field looks like in the
		// record.
		setData(message, index, null);
	}

	// Common data encoding and decoding

	/**
	 * Reads a string value from the field data through
	 * <code>getString()</code>.
	 * 
	 * @param message Message record.
	 * @param index   Occurrence number (0 if scalar field).
	 * @return Value.
	 * @throws IndexOutOfBoundsException Invalid field occurrence.
	 */
	String readString(Message message, int index) throws IndexOutOfBoundsException {
		return getString(message, index);
	}

	/**
	 * Gets a string value from the field data.
	 *
	 * @param message Message record.
	 * @param index   Occurrence number (0 if scalar field).
	 * @return Value.
	 * @throws IndexOutOfBoundsException Invalid field occurrence.
	 */
	public String getString(Message message, int index) throws IndexOutOfBoundsException {
		return getData(message, index);
	}

	/**
	 * Sets a string value into the field data.
	 * 
	 * @param message Message record.
	 * @param index   Occurrence number (0 if scalar field).
	 * @param value   Value or null.
	 * @throws IndexOutOfBoundsException Invalid field occurrence.
	 * @throws IllegalArgumentException  Value is too long for this field (strict
	 *                                   policy only).
	 */
	public void setString(Message message, int index, String value) throws IndexOutOfBoundsException {
		setData(message, index, value);
	}

	/**
	 * Gets a char value from the field data.
	 * 
	 * @param message Message record.
	 * @param index   Occurrence number (0 if scalar field).
	 * @return Value or '<code> </code>' (space) if data is null or empty.
	 * @throws IndexOutOfBoundsException Invalid field occurrence.
	 * @see #getString
	 */
	public char getChar(Message message, int index) {
		String string;
		// A null or empty string reads as a space, so callers never get an exception from charAt.
		return ((string = getString(message, index)) == null || string.length() <= 0 ? ' ' : string.charAt(0));
	}

	/**
	 * Sets a char value into the field data.
	 * 
	 * @param message Message record.
	 * @param index   Occurrence number (0 if scalar field).
	 * @param value   Char value.
	 * @throws IndexOutOfBoundsException Invalid field occurrence.
	 * @throws IllegalArgumentException  Value is too long for this field (strict
	 *                                   policy only).
	 * @see #setString
	 */
	public void setChar(Message message, int index, char value) {
		setString(message, index, String.valueOf(value));
	}

	/**
	 * Gets a BigDecimal value from the field data. This implementation always
	 * throws, numeric fields override it.
	 * 
	 * @param message Message record.
	 * @param index   Occurrence number (0 if scalar field).
	 * @return BigDecimal value or null if not defined.
	 * @throws UnsupportedOperationException Field is not a number.
	 */
	public BigDecimal getNumber(Message message, int index) {
		throw new UnsupportedOperationException("Field " + fieldName + " is not a number");
	}

	/**
	 * Sets a BigDecimal value into the field data. This implementation always
	 * throws, numeric fields override it.
	 * 
	 * @param message Message record.
	 * @param index   Occurrence number (0 if scalar field).
	 * @param value   BigDecimal value or null for undefined number.
	 * @throws UnsupportedOperationException Field is not a number.
	 */
	public void setNumber(Message message, int index, BigDecimal value) {
		throw new UnsupportedOperationException("Field " + fieldName + " is not a number");
	}

	/**
	 * Gets a double value from the field data.
	 * 
	 * @param message Message record.
	 * @param index   Occurrence number (0 if scalar field).
	 * @return Value or 0 if no value is defined.
	 * @see #getNumber
	 */
	public double getDouble(Message message, int index) {
		BigDecimal number;

		// An undefined number reads as 0, so 0 and undefined cannot be told apart here.
		return ((number = getNumber(message, index)) != null ? number.doubleValue() : 0);
	}

	/**
	 * Sets a double value into the field data.
	 * 
	 * @param message Message record.
	 * @param index   Occurrence number (0 if scalar field).
	 * @param value   Double value.
	 * @see #setNumber
	 */
	public void setDouble(Message message, int index, double value) {
		// Going through Double.toString keeps the short decimal form. For example, 0.1 becomes
		// BigDecimal 0.1 instead of the long binary expansion that new BigDecimal(0.1) gives.
		setNumber(message, index, new BigDecimal(Double.toString(value)));
	}

	/**
	 * Gets an integer value from the field data.
	 * 
	 * @param message Message record.
	 * @param index   Occurrence number (0 if scalar field).
	 * @return Value or 0 if no value is defined.
	 * @see #getNumber
	 */
	public int getInteger(Message message, int index) {
		BigDecimal number;

		// intValue drops any fraction and keeps only the low 32 bits, so 12.9 reads as 12 and very
		// large values wrap.
		return ((number = getNumber(message, index)) != null ? number.intValue() : 0);
	}

	/**
	 * Sets an integer value into the field data.
	 * 
	 * @param message Message record.
	 * @param index   Occurrence number (0 if scalar field).
	 * @param value   Number value.
	 * @see #setNumber
	 */
	public void setInteger(Message message, int index, int value) {
		setNumber(message, index, BigDecimal.valueOf(value));
	}

	/**
	 * Gets a date value from the field data. This implementation always throws,
	 * date fields override it.
	 * 
	 * @param message Message record.
	 * @param index   Occurrence number (0 if scalar field).
	 * @return Date value or null if not defined.
	 * @throws UnsupportedOperationException Field is not a date.
	 */
	public Date getDate(Message message, int index) {
		throw new UnsupportedOperationException("Field " + fieldName + " is not a date");
	}

	/**
	 * Sets a date value into the field data. This implementation always throws,
	 * date fields override it.
	 * 
	 * @param message Message record.
	 * @param index   Occurrence number (0 if scalar field).
	 * @param date    Date value or null.
	 * @throws UnsupportedOperationException Field is not a date.
	 */
	public void setDate(Message message, int index, Date date) {
		throw new UnsupportedOperationException("Field " + fieldName + " is not a date");
	}
}
