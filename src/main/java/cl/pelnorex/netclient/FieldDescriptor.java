/*
 * Parses one layout field descriptor string. Fixed positions hold base-96 numbers, and the text
 * from position 27 must match Layout.BRACKET_PATTERN to give the data type and the field name. The
 * format number maps to a LayoutField type, and the kind decides what data type is kept.
 */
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
	int type;
	int occurs;
	int scale;
	private int signed;
	int length;
	String dataType;
	String name;

	static FieldDescriptor parse(String layoutName, String layoutField) {

		final int format;
		final int type;
		final FieldDescriptor field;
		final String rest;
		Matcher m;
		field = new FieldDescriptor();
		// The offsets are kind 0, format 4, occurs 14-15, scale 16-17, signed 18-19 and length
		// 25-26, so the descriptor needs at least 27 characters.
		field.kind = readBase96(layoutField, 0, 1);
		format = readBase96(layoutField, 4, 1);
		field.occurs = readBase96(layoutField, 14, 2);
		field.scale = readBase96(layoutField, 16, 2);
		field.signed = readBase96(layoutField, 18, 2);
		field.length = readBase96(layoutField, 25, 2);
		rest = layoutField.substring(27);
		m = Layout.BRACKET_PATTERN.matcher(rest);
		if (m.matches()) {
			field.dataType = m.group(1);
			field.name = m.group(2);
		} else {
			throw new IllegalArgumentException("Layout " + layoutName
					+ " with invalid field descriptor: " + layoutField);
		}
		// map the ECU field format to the field type
		switch (format) {
		case 1:
			type = LayoutField.NUMERIC;
			break;
		case 2:
			type = LayoutField.SIGNED;
			break;
		case 3:
			type = LayoutField.TEXT;
			break;
		case 4:
			type = LayoutField.DATE;
			break;
		case 5:
			type = LayoutField.ALPHA;
			break;
		case 6:
			type = LayoutField.RUT;
			break;
		default:
			throw new IllegalArgumentException("Invalid ECU field format: "
					+ format);
		}
		field.type = type;
		// Kinds 2, 6 and 15 keep the bracketed data type, with an empty one made null. Kind 7
		// derives "S" when signed is 1 and "N" otherwise. Every other kind gets null.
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

	/**
	 * Each character minus 32 is a base-96 digit, read most significant first, so a space is 0 and
	 * "!\"" gives 1*96+2 = 98.
	 */
	static final int readBase96(String value, int offset, int length) {

		int val = 0;
		for (int i = 0; i < length; i++) {
			val = (val * 96) + (value.charAt(offset++) - 32);
		}
		return val;
	}

}
