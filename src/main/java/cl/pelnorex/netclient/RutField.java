/*
 * Stores a RUT as its body digits followed by one check character, padded to the field length.
 * getString shows the body with thousands grouping, while readString shows it ungrouped. setString
 * accepts text like "12.345.678-5", checks the mod-11 digit only in strict mode, and truncates or
 * rejects values that are too long.
 */
package cl.pelnorex.netclient;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * RutField.
 * 
 * RUT field.
 * 
 */

final class RutField extends LayoutField {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	private static final Pattern rutPattern = Pattern
			.compile("^\\s*(\\d[\\d,.]*)-([\\dKk?])\\s*$");
	private static final DecimalFormat groupedFormat = new DecimalFormat(
			"#,##0");

	private final String nullRut;

	RutField(String fieldName, int fieldLength, String fieldDefault) {

		super(fieldName, fieldLength, 1, fieldDefault);
		if (fieldDefault == null || fieldDefault.trim().isEmpty()) {
			this.fieldDefault = "0-0";
		}
		if (fieldLength <= 1) {
			throw new IllegalArgumentException("Invalid RUT length: "
					+ fieldLength);
		}
		// A stored value equal to this fill, or an empty value, reads back as the default.
		nullRut = MessageCodec.nullFill(fieldLength);
	}

	@Override
	public final int getType() {

		return RUT;
	}

	@Override
	public final void setDefault(Message message, int index) {

		// If the configured default cannot be stored, "0-0" is stored instead.
		try {
			super.setDefault(message, index);
		} catch (Exception e) {
			setString(message, index, "0-0");
		}
	}

	private String formatRut(Message message, int index,
			boolean thousands) {

		final String data, s;
		final int len;
		final Long num;
		final char ch;
		data = getData(message, index);
		if (data == null) {
			return null;
		}
		len = data.length();
		if (len == 0) {
			return getDefault();
		}
		if (data.equals(nullRut)) {
			return getDefault();
		}
		// The last character is the check character and the rest is the number, so a stored body
		// 12345678 with a final 5 reads as "12345678-5".
		num = new Long(data.substring(0, len - 1));
		ch = data.charAt(len - 1);
		if (thousands) {
			s = MessageCodec.formatNumber(groupedFormat, num);
		} else {
			s = num.toString();
		}
		return s + "-" + ch;
	}

	@Override
	final String readString(Message message, int index) {

		return formatRut(message, index, false);
	}

	@Override
	public final String getString(Message message, int index) {

		return formatRut(message, index, true);
	}

	@Override
	public final void setString(Message message, int index, String rut) {

		if (rut == null) {
			setNull(message, index);
			return;
		}
		final Matcher m;
		final String rutBody;
		String rutBodyFmt;
		rutBodyFmt = null;
		char rutParity;
		// The accepted form is digits with optional commas or dots, a dash, then a digit, K, k or
		// ?, with spaces allowed around it.
		m = rutPattern.matcher(rut);
		if (m.matches()) {
			rutBody = m.group(1);
			rutBodyFmt = MessageCodec.groupDigits(groupedFormat, rutBody)
					.toString();
			rutParity = m.group(2).charAt(0);
		} else {
			throw new IllegalArgumentException("Invalid RUT: " + rut);
		}
		// A lowercase k is upper-cased; '?' skips the check even in strict mode.
		if (rutParity == 'k') {
			rutParity = 'K';
		}
		if (rutParity != '?') {
			if (message.isStrict()) {
				char dv;
				int s, k, v;
				s = 0;
				k = 2;
				// Digits are weighted 2 to 7 from the right, repeating. For body "11", s = 1*2 +
				// 1*3 = 5 and v = 6, so the check must be '6'. A v of 11 means '0' and 10 means
				// 'K'.
				for (int i = rutBodyFmt.length() - 1; i >= 0; i--) {
					dv = rutBodyFmt.charAt(i);
					v = (dv - '0');
					v *= k;
					s += v;
					k++;
					if (k > 7) {
						k = 2;
					}
				}
				v = 11 - (s % 11);
				if (v == 11) {
					dv = '0';
				} else if (v == 10) {
					dv = 'K';
				} else {
					dv = (char) (v + '0');
				}
				if (rutParity != dv) {
					throw new IllegalArgumentException("Invalid RUT parity: "
							+ rut);
				}
			}
		}
		final String packed;
		packed = rutBodyFmt + rutParity;
		String s;
		int l;
		l = packed.length();
		// When the packed value is longer than the field, strict mode throws; otherwise only the
		// rightmost fieldLength characters are kept.
		if (l <= fieldLength) {
			s = MessageCodec.padField(packed, fieldLength);
		} else {
			if (message.isStrict()) {
				throw new IllegalArgumentException("RUT too long: " + rut);
			} else {
				s = packed.substring(l - fieldLength);
			}
		}
		setData(message, index, s);
	}

}
