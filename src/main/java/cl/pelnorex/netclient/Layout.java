package cl.pelnorex.netclient;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class defines the layout of a message record.
 * <p>
 * A layout is compiled from a rule set specification that describes the fields
 * of the record, and is marked complete once its signature is known.
 * 
 * @see Message
 * @see LayoutField
 */
public final class Layout implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Field definition regular expression parse pattern. */
	private static final Pattern FIELD_PATTERN = Pattern.compile("^(\\w+):(\\d+)(?:\\.(\\d+))?:([\\w-]+)(?::(.*))?$");

	/** Bracket notation `[...][...]' parse pattern. */
	final static Pattern BRACKET_PATTERN = Pattern.compile("^\\[(.*)\\]\\[(.*)\\].*$", Pattern.UNIX_LINES);

	/** Date format of the version line. */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss");

	/** Map of layout fields, keyed by normalized field name. */
	private final Map<String, LayoutField> layoutFields = new LinkedHashMap<String, LayoutField>();

	/** Current list field where repeat records are being appended. */
	private RepeatedLayoutField layoutParent;

	/** Layout signature or null if still compiling. */
	private String layoutSignature;

	/** Layout name. */
	private String layoutName;

	/** Current layout record length. */
	private int layoutLength;

	// Constructor

	/**
	 * Creates a Layout to be compiled from a rule set.
	 */
	public Layout() {
		this(null);
	}

	/**
	 * Creates an empty Layout with the given name.
	 *
	 * @param name Layout name.
	 */
	public Layout(String name) {
		reset(name);
	}

	/**
	 * Reset layout for recompilation.
	 * 
	 * @param layoutName Layout name or null.
	 */
	private void reset(String layoutName) {
		this.layoutLength = 0;
		this.layoutName = layoutName;
		this.layoutParent = null;
		this.layoutSignature = null;
		this.layoutFields.clear();
	}

	// Public access

	/**
	 * The Layout name.
	 * 
	 * @return Name.
	 */
	public final String getName() {
		checkComplete();

		return this.layoutName;
	}

	/**
	 * The Layout signature.
	 * 
	 * @return Signature.
	 */
	public final String getSignature() {
		checkComplete();

		return this.layoutSignature;
	}

	/**
	 * The Layout record data length.
	 * 
	 * @return Length of the layout record data area.
	 */
	public final int getLength() {
		checkComplete();

		return this.layoutLength;
	}

	/**
	 * Retrieves a layout definition field or null if field does not exist.
	 * 
	 * @param name Definition field name.
	 * @return Layout field or null.
	 * @throws IllegalStateException Layout definition is not complete.
	 */
	public final LayoutField getField(String name) {
		checkComplete();

		return layoutFields.get(MessageCodec.normalizeName(name));
	}

	/**
	 * Returns true if a field with the same name exists in the layout.
	 *
	 * @param name Field name.
	 * @return True on success or false if field does not exist.
	 * @throws IllegalStateException Layout definition is not complete.
	 */
	public final boolean exists(String name) {
		checkComplete();

		return layoutFields.containsKey(MessageCodec.normalizeName(name));
	}

	/**
	 * Gets a read-only iterator over the layout fields in definition order.
	 * 
	 * @return Iterator
	 */
	public final Iterator<LayoutField> iterator() {
		checkComplete();

		return Collections.unmodifiableCollection(layoutFields.values()).iterator();
	}

	/**
	 * Returns true if the layout compiler has finished defining the layout.
	 * 
	 * @return True if complete.
	 */
	public final boolean isComplete() {
		return (this.layoutSignature != null);
	}

	/**
	 * Checks that the layout definition is complete.
	 * 
	 * @throws IllegalStateException Layout incomplete.
	 */
	private void checkComplete() {
		// Check if layout is incomplete
		if (this.layoutSignature == null)
			throw new IllegalStateException("Layout definition is not complete");
	}

	// Layout compiler

	/**
	 * Compiles layout definition from a rule set specification.
	 * 
	 * @param specification Rule set specification.
	 * 
	 * @throws NetException             MD5 digest is not available.
	 * @throws IllegalArgumentException Invalid rule set or signature.
	 * @throws NullPointerException     Rule set is null or empty.
	 */
	public final void compile(String specification) {
		// An empty specification is reported as a NullPointerException, not an
		// IllegalArgumentException, so callers that catch only one of them must allow for both.
		if (specification == null || specification.isEmpty())
			throw new NullPointerException("Specification is null or empty");

		// Create digest

		MessageDigest digest;
		try {
			// MD5 is the only digest this method uses. Its hex form must equal the signature value
			// on the CS line, or compile fails.
			digest = MessageDigest.getInstance("MD5");
		} catch (GeneralSecurityException ex) {
			throw new NetException(ex);
		}

		// Initialize

		String layoutSignature = null;
		// This placeholder is used only in error messages raised before a VR line has been read.
		String layoutName = "<Unknown>";

		// Compile rules

		String[] ruleLines = specification.split("\n");

		rules: for (int j = 0; j < ruleLines.length; j++) {

			// Read rule line removing end of line character

			String line = ruleLines[j];
			int length = line.length();
			// A trailing carriage return is removed so that CRLF text matches the pattern and
			// digests the same bytes as LF text.
			if (length > 0 && line.charAt(length - 1) == '\r')
				line = line.substring(0, --length);

			// Parse rule line

			Matcher matcher = FIELD_PATTERN.matcher(line);

			// Check if line was successfully matched

			if (!matcher.matches())
				throw new IllegalArgumentException("Invalid field at line " + (j + 1) + " of layout " + layoutName + ": [" + line + "]");

			String fieldTypeName = matcher.group(1);
			String fieldLength = matcher.group(2);
			String fieldScale = matcher.group(3);
			String fieldName = matcher.group(4);
			String fieldDefval = matcher.group(5);

			// Parse field type (8 is the version line, 9 the checksum line)

			int code;
			if ("VR".equals(fieldTypeName)) {
				code = 8;
			} else if ("LB".equals(fieldTypeName)) {
				code = LayoutField.LIST;
			} else if ("X".equals(fieldTypeName)) {
				code = LayoutField.TEXT;
			} else if ("N".equals(fieldTypeName)) {
				code = LayoutField.NUMERIC;
			} else if ("S".equals(fieldTypeName)) {
				code = LayoutField.SIGNED;
			} else if ("D".equals(fieldTypeName)) {
				code = LayoutField.DATE;
			} else if ("R".equals(fieldTypeName)) {
				code = LayoutField.RUT;
			} else if ("A".equals(fieldTypeName)) {
				code = LayoutField.ALPHA;
			} else if ("LE".equals(fieldTypeName)) {
				code = LayoutField.LISTEND;
			} else if ("CS".equals(fieldTypeName)) {
				code = 9;
			} else
				throw new IllegalArgumentException("Unknown layout type name: " + fieldTypeName);

			// Define new field

			switch (code) {
			case 8:
				// A VR line restarts both the digest and the layout, so only the rules after the
				// last VR line count. Only the name is hashed, never the rest of the line, so the
				// date written by toString does not change the signature.
				digest.reset();
				digest.update(MessageCodec.toBytes("VR:1.0:" + fieldName));
				reset(fieldName);
				layoutName = fieldName;
				break;
			case 9:
				// The CS line ends compilation, and any lines after it are ignored. Its
				// default-value part is the expected signature and is kept out of the digest.
				digest.update(MessageCodec.toBytes("CS:" + fieldLength + ":" + fieldName));
				layoutSignature = fieldDefval;
				break rules;
			default:
				// Field lines are hashed exactly as written, with the carriage return already
				// removed. Changing spacing or a default value therefore changes the signature.
				digest.update(MessageCodec.toBytes(line));
				// A missing ".scale" part means scale 0. A length too large for an int throws
				// NumberFormatException.
				addField(code, fieldName, Integer.parseInt(fieldLength), (fieldScale != null ? Integer.parseInt(fieldScale) : 0), fieldDefval);
				break;
			}
		}

		String signature = MessageCodec.toHex(digest.digest());

		// Verify layout signature

		if (!signature.equals(layoutSignature)) {
			String message;

			// A null expected signature means no CS line was reached, so the descriptor is
			// incomplete rather than mis-signed.
			if (layoutSignature == null)
				message = "Layout " + layoutName + " with invalid descriptor";
			else
				message = "Layout " + layoutName + " with invalid signature";

			throw new IllegalArgumentException(message);
		}

		// Mark layout as complete

		complete(layoutSignature);
	}

	/**
	 * Compiles layout definition from an ECU layout specification.
	 * 
	 * @param specification Rule set specification.
	 * 
	 * @throws NetException             Missing item descriptors.
	 * @throws NullPointerException     Rule set is null or empty.
	 * @throws IllegalArgumentException List descriptor without item descriptors.
	 * @see #compile
	 */
	public final void compileEcu(String specification) {
		if (specification == null || specification.isEmpty())
			throw new NullPointerException("specification is null or empty");

		// Initialize

		String[] records = specification.split("\n");
		int lines = records.length;

		// At least a header line, one descriptor line and a trailer line are needed.
		if (lines < 3)
			throw new NetException("Missing item descriptors");

		// The layout name sits in characters 2 to 11 of the header line. A shorter header line
		// throws StringIndexOutOfBoundsException.
		String layoutName = records[0].substring(2, 12).trim();
		List<FieldDescriptor> listItems = null;

		reset(layoutName);

		// Compile rules

		for (int i = 1; i < lines - 1; i++) {
			String fileRecord = records[i];

			// Only the first character's code selects the descriptor kind. Lines with any other
			// code are skipped silently.
			switch (FieldDescriptor.readBase96(fileRecord, 0, 1)) {
			// Scalar field descriptors
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 15: {
				FieldDescriptor fd = FieldDescriptor.parse(layoutName, fileRecord);
				addField(fd.type, fd.name, fd.length, fd.scale, fd.dataType);
				break;
			}
			// List item descriptor, kept until its list descriptor is read
			case 12:
				// Item descriptors come before their list descriptor, so they are buffered and
				// then emitted between LIST and LISTEND.
				if (listItems == null)
					listItems = new ArrayList<FieldDescriptor>();

				listItems.add(FieldDescriptor.parse(layoutName, fileRecord));
				break;
			// List descriptor
			case 10: {
				FieldDescriptor fd = FieldDescriptor.parse(layoutName, fileRecord);
				// The list size passed is occurrences times the per-item length. For example, 4
				// occurrences of 12 characters give 48.
				int length = fd.length * fd.occurs;

				addField(LayoutField.LIST, fd.name, length, fd.occurs, fd.dataType);

				if (listItems == null)
					throw new IllegalArgumentException("Missing FC_LBX_ITEM descriptor");

				for (int j = 0; j < listItems.size(); j++) {
					FieldDescriptor fl = listItems.get(j);
					addField(fl.type, fl.name, fl.length, fl.scale, fl.dataType);
				}

				addField(LayoutField.LISTEND, fd.name, length, 0, null);

				// Clearing the buffer keeps one list's items from leaking into the next list.
				listItems = null;
				break;
			}
			}
		}

		// Mark layout as complete

		complete(records[lines - 1].substring(1, 3));
	}

	/**
	 * Adds a layout field during rule set compilation.
	 * 
	 * @param type   Field type.
	 * @param name   Field name.
	 * @param size   Field length or number of occurrences.
	 * @param scale  Decimal places or number of occurrences of a list.
	 * @param defval Default value in the layout rules or null.
	 * @return New layout field, or null for an end of list.
	 * @throws NullPointerException     Field name is null or empty.
	 * @throws IllegalArgumentException Invalid field type or name.
	 * @throws IllegalStateException    Layout definition is complete.
	 */
	public final LayoutField addField(int type, String name, int size, int scale, String defval) {
		// Fields cannot be added once a signature is set, because offsets and the total length are
		// then fixed.
		if (this.layoutSignature != null)
			throw new IllegalStateException("Layout definition is complete");

		if (name == null || name.isEmpty())
			throw new NullPointerException("Field name is null or empty");

		LayoutField field;

		switch (type) {
		case LayoutField.ALPHA:
			field = new AlphaField(name, size, defval);
			// Each scalar field starts at the current running length, which then grows by the
			// field length. Inside an open list, that running length is relative to the start of
			// one list item.
			this.layoutLength += field.attach(this.layoutParent, this.layoutLength);
			break;
		case LayoutField.DATE:
			field = new DateField(name, size, defval);
			this.layoutLength += field.attach(this.layoutParent, this.layoutLength);
			break;
		case LayoutField.LIST:
			// Lists cannot be nested: only one list may be open at a time.
			if (this.layoutParent != null)
				throw new IllegalStateException("Missing end of list: " + this.layoutParent.getName());

			field = (this.layoutParent = new RepeatedLayoutField(name, size, scale, defval));
			// The list takes the current top-level offset. The running length is then reset to 0
			// so that item fields get offsets relative to one item.
			layoutParent.attach(null, this.layoutLength);

			this.layoutLength = 0;
			break;
		case LayoutField.LISTEND:
			if (this.layoutParent == null)
				throw new IllegalStateException("Missing start of list: " + name);

			// Check the name of the open list field

			RepeatedLayoutField current = this.layoutParent;

			// The end-of-list name must match the open list exactly, before any normalization.
			if (!current.fieldName.equals(name))
				throw new IllegalArgumentException("Invalid list name: " + name);

			// Return to parent level

			current.fieldLength = this.layoutLength;
			// This restores the top-level running length. For example, a list at offset 10 with 3
			// occurrences of a 5-character item brings the length to 10 + 3 * 5 = 25.
			this.layoutLength = current.fieldOffset + current.fieldOccurs * this.layoutLength;

			this.layoutParent = null;
			// End-of-list markers are not stored in the field map. toString rebuilds them from the
			// parent links.
			return null;
		case LayoutField.NUMERIC:
			field = new NumericField(name, size, scale, defval);
			this.layoutLength += field.attach(this.layoutParent, this.layoutLength);
			break;
		case LayoutField.RUT:
			field = new RutField(name, size, defval);
			this.layoutLength += field.attach(this.layoutParent, this.layoutLength);
			break;
		case LayoutField.SIGNED:
			field = new NumberField(name, size, scale, defval);
			this.layoutLength += field.attach(this.layoutParent, this.layoutLength);
			break;
		case LayoutField.TEXT:
			field = new BinaryField(name, size, defval);
			this.layoutLength += field.attach(this.layoutParent, this.layoutLength);
			break;
		default:
			throw new IllegalArgumentException("Unknown field type code: " + type);
		}

		// Map field to field list

		if (this.layoutFields.put(MessageCodec.normalizeName(name), field) != null)
			throw new IllegalArgumentException("Field " + name + " already defined");

		return field;
	}

	/**
	 * Marks layout as permanently compiled.
	 * 
	 * @param signature Signature or null (a default signature is used if null or
	 *                  empty).
	 * @throws IllegalStateException Layout definition is complete or a list is
	 *                               not ended.
	 */
	public final void complete(String signature) {
		if (this.layoutSignature != null)
			throw new IllegalStateException("Layout definition is complete");

		if (this.layoutParent != null)
			throw new IllegalStateException("Missing end of list: " + this.layoutParent.getName());

		// An absent signature is replaced by a fixed default, because a non-null signature is what
		// marks the layout complete.
		if (signature == null || signature.isEmpty())
			signature = "0000000000000000000000";

		this.layoutSignature = signature;
	}

	/**
	 * Formats the layout as a rule set specification.
	 * 
	 * @return Specification.
	 * @see #compile
	 */
	@Override
	public final String toString() {
		checkComplete();

		// Initialize

		StringBuilder definition = new StringBuilder(1000 * 4);

		definition.append("VR:1.0:").append(getName()).append(':');
		// The version line carries the current time, so two calls can differ. compile does not
		// hash that part, so the signature still matches.
		definition.append(MessageCodec.formatDate(DATE_FORMAT, new Date()));
		definition.append('\n');

		// Add layout fields

		LayoutField listRef = null;

		for (Iterator<LayoutField> i = this.iterator(); i.hasNext();) {
			LayoutField field = i.next();

			// The first top-level field after list items closes the open list, because no LE entry
			// is stored in the map.
			if (listRef != null && field.getParent() == null) {
				appendDefinition(LayoutField.LISTEND, listRef, definition);
				listRef = null;
			}

			int fieldType = field.getType();

			if (fieldType == LayoutField.LIST)
				listRef = field;

			appendDefinition(fieldType, field, definition);
		}

		// Add end of list field

		if (listRef != null)
			appendDefinition(LayoutField.LISTEND, listRef, definition);

		// Add layout signature

		definition.append("CS:").append(getLength()).append(':').append(getName()).append(':').append(getSignature());
		definition.append('\n');

		return definition.toString();
	}

	/**
	 * Appends a field definition to specified buffer.
	 * 
	 * @param type       Field type code.
	 * @param field      Field.
	 * @param definition Definition buffer.
	 */
	private static void appendDefinition(int type, LayoutField field, StringBuilder definition) {
		int scale;
		int length;

		definition.append(typeName(type));

		length = field.getLength();
		scale = field.getScale();

		switch (type) {
		case LayoutField.LISTEND:
			// Stored list lengths are per item, so they are multiplied by occurrences to give the
			// total size written in LB and LE lines.
			length *= field.getOccurs();
			scale = 0;
			break;
		case LayoutField.LIST:
			// For a list, the scale part is written as the occurrence count, for example
			// "LB:30.3:NAME" for 3 items of 10 characters.
			length *= (scale = field.getOccurs());
			break;
		}

		definition.append(':').append(length);

		if (scale > 0)
			definition.append('.').append(scale);

		definition.append(':');
		definition.append(field.getName());

		String definedDefault = field.getDefinedDefault();

		if (definedDefault != null)
			definition.append(':').append(definedDefault);

		definition.append('\n');
	}

	/**
	 * Gets a field type name.
	 * 
	 * @param typeCode Code.
	 * @return Type name.
	 * @throws IllegalArgumentException Invalid field type code.
	 */
	private static String typeName(int typeCode) {
		switch (typeCode) {
		case LayoutField.ALPHA:
			return "A";
		case LayoutField.DATE:
			return "D";
		case LayoutField.LIST:
			return "LB";
		case LayoutField.LISTEND:
			return "LE";
		case LayoutField.NUMERIC:
			return "N";
		case LayoutField.RUT:
			return "R";
		case LayoutField.SIGNED:
			return "S";
		case LayoutField.TEXT:
			return "X";
		case 8:
			return "VR";
		case 9:
			return "CS";
		default:
			throw new IllegalArgumentException("Unknown layout type code: " + typeCode);
		}
	}
}
