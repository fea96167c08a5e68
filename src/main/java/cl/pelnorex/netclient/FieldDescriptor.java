package cl.pelnorex.netclient;

import java.util.regex.Matcher;

/**
 * 
 * FieldDescriptor.
 * 
 * Field descriptor.
 * 
 */

final class FieldDescriptor {

	private int kind;
	int format;
	int offset;
	int length;
	private int signed;
	int occurs;
	String dataType;
	String descriptor;

	static FieldDescriptor parse(String layoutName, String layoutField) {

		int i, n;
		final FieldDescriptor field;
		final String rest;
		Matcher m;
		field = new FieldDescriptor();
		field.kind = readBase96(layoutField, 0, 1);
		i = readBase96(layoutField, 4, 1);
		field.offset = readBase96(layoutField, 14, 2);
		field.length = readBase96(layoutField, 16, 2);
		field.signed = readBase96(layoutField, 18, 2);
		field.occurs = readBase96(layoutField, 25, 2);
		n = i;
		rest = layoutField.substring(27);
		m = Layout.BRACKET_PATTERN.matcher(rest);
		if (m.matches()) {
			field.dataType = m.group(1);
			field.descriptor = m.group(2);
		} else {
			throw new IllegalArgumentException("Layout " + layoutName
					+ " with invalid field descriptor: " + layoutField);
		}
		// map the ECU field format to the field type
		switch (n) {
		case 1:
			i = LayoutField.NUMERIC;
			break;
		case 2:
			i = LayoutField.SIGNED;
			break;
		case 3:
			i = LayoutField.TEXT;
			break;
		case 4:
			i = LayoutField.DATE;
			break;
		case 5:
			i = LayoutField.ALPHA;
			break;
		case 6:
			i = LayoutField.RUT;
			break;
		default:
			throw new IllegalArgumentException("Invalid ECU field format: "
					+ n);
		}
		field.format = i;
		switch (field.kind) {
		case 2:
		case 6:
		case 15:
			if (field.dataType.isEmpty()) {
				field.dataType = null;
			}
			break;
		case 7:
			if (field.signed == 1) {
				field.dataType = "S";
			} else {
				field.dataType = "N";
			}
			break;
		default:
			field.dataType = null;
		}
		return field;
	}

	static final int readBase96(String value, int offset, int length) {

		int val = 0;
		for (int i = 0; i < length; i++) {
			val = (val * 96) + (value.charAt(offset++) - 32);
		}
		return val;
	}

}
