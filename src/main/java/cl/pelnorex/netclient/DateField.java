/*
 * Converts between Date values and fixed-width digit strings of length 4 (yyMM), 6 (yyMMdd) or 8
 * (yyyyMMdd). The text form is dd-MM-yyyy, and readString returns yyyy-MM-dd. A default of "*"
 * stands for the current date, evaluated on each call. A stored value that is empty or all zeros
 * reads back as the default rather than null.
 */
package cl.pelnorex.netclient;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * DateField.
 * 
 * Date field.
 * 
 */

final class DateField extends LayoutField {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	private static final SimpleDateFormat displayFormat = new SimpleDateFormat(
			"dd-MM-yyyy");
	private static final SimpleDateFormat shortMonthFormat = new SimpleDateFormat(
			"yyMM");
	private static final SimpleDateFormat shortDateFormat = new SimpleDateFormat(
			"yyMMdd");
	private static final SimpleDateFormat longDateFormat = new SimpleDateFormat(
			"yyyyMMdd");
	private static final SimpleDateFormat isoFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	private final SimpleDateFormat dateFormat;
	private final boolean isSpecialDefault;
	private final Date defaultDate;
	private final String nullDate;

	DateField(String fieldName, int fieldLength, String fieldDefault) {

		super(fieldName, fieldLength, 0, fieldDefault);
		// A blank default is replaced before parsing, so defaultDate is always set for non-"*"
		// defaults.
		if (fieldDefault == null || fieldDefault.trim().isEmpty()) {
			this.fieldDefault = "01-01-0001";
		}
		// For "*", defaultDate is fixed at construction, but getDefault and currentDefault ignore
		// it and take a new Date on each call.
		isSpecialDefault = "*".equals(this.fieldDefault);
		if (isSpecialDefault) {
			defaultDate = new Date();
		} else {
			defaultDate = MessageCodec.parseDate(displayFormat,
					this.fieldDefault);
		}
		// The length selects both the storage format and the all-zero null marker; any other
		// length is rejected in the constructor.
		switch (fieldLength) {
		case 6:
			nullDate = "000000";
			dateFormat = shortDateFormat;
			break;
		case 8:
			nullDate = "00000000";
			dateFormat = longDateFormat;
			break;
		case 4:
			nullDate = "0000";
			dateFormat = shortMonthFormat;
			break;
		default:
			throw new IllegalArgumentException("Invalid date length: "
					+ fieldLength);
		}
	}

	@Override
	public final int getType() {

		return DATE;
	}

	@Override
	public final String getDefault() {

		if (isSpecialDefault) {
			return MessageCodec.formatDate(displayFormat, new Date());
		} else {
			return fieldDefault;
		}
	}

	private Date currentDefault() {

		if (isSpecialDefault) {
			return new Date();
		} else {
			return defaultDate;
		}
	}

	@Override
	public final void setDefault(Message message, int index) {

		setDate(message, index, currentDefault());
	}

	@Override
	final String readString(Message message, int index) {

		final Date date = getDate(message, index);
		if (date == null) {
			return null;
		}
		return MessageCodec.formatDate(isoFormat, date);
	}

	@Override
	public final Date getDate(Message message, int index) {

		String s, s2;
		s = getData(message, index);
		if (s == null) {
			return null;
		}
		// null is returned only when getData returns null; empty and zero values fall back to the
		// default.
		if (s.isEmpty()) {
			return currentDefault();
		}
		if (s.equals(nullDate)) {
			return currentDefault();
		}
		// Two-digit years pivot at 50: "991231" becomes 19991231 and "500101" becomes 20500101.
		// Month-only values also get day 01, so "2403" becomes 20240301. Eight-digit values are
		// parsed as they are.
		switch (fieldLength) {
		case 6:
			s2 = s.substring(0, 2);
			if (s2.compareTo("50") <= 0) {
				s = "20" + s;
			} else {
				s = "19" + s;
			}
			break;
		case 4:
			s2 = s.substring(0, 2);
			if (s2.compareTo("50") <= 0) {
				s = "20" + s + "01";
			} else {
				s = "19" + s + "01";
			}
			break;
		}
		return MessageCodec.parseDate(longDateFormat, s);
	}

	@Override
	public final void setDate(Message message, int index, Date date) {

		if (date == null) {
			setNull(message, index);
			return;
		}
		setData(message, index,
				MessageCodec.formatDate(dateFormat, date));
	}

	@Override
	public final String getString(Message message, int index) {

		final Date date = getDate(message, index);
		if (date == null) {
			return null;
		}
		return MessageCodec.formatDate(displayFormat, date);
	}

	@Override
	public final void setString(Message message, int index,
			String formattedDate) {

		if (formattedDate == null) {
			setNull(message, index);
			return;
		}
		// "*" stores the current date; any other text must parse as dd-MM-yyyy.
		if ("*".equals(formattedDate)) {
			setDate(message, index, new Date());
		} else {
			setDate(message, index, MessageCodec.parseDate(displayFormat,
					formattedDate));
		}
	}

}
