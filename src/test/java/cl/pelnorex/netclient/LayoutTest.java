/*
 * Checks Layout compilation from two specification formats: signed text rule sets whose CS line
 * carries an MD5 over the version, field and checksum text, and ECU descriptor blocks with
 * fixed-position base-96 numbers. Helper builders produce both formats and shape() flattens a
 * layout into a one-line summary that tests compare. Hand-built layouts are covered too, through
 * addField and complete, including list nesting and the order completion requires.
 */
package cl.pelnorex.netclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.util.Iterator;

import org.junit.Test;

public class LayoutTest {

	/**
	 * LB:54.3 opens ROWS with 54 bytes in 3 rows of 18 and LE:54 closes it, so DAY and RUT repeat
	 * inside it.
	 */
	static final String[] FIELDS = { "A:10:NAME: nobody ", "N:5.2:AMOUNT", "S:6:BALANCE",
			"LB:54.3:ROWS", "D:8:DAY:*", "R:10.1:RUT", "LE:54:ROWS", "X:4:NOTE" };

	/** A rule set whose CS line carries the MD5 of what compile hashes. */
	static String ruleSet(String name, String eol, String... fields) throws Exception {
		// The digest covers VR:1.0: plus the name, each field line without its line ending, and
		// CS:79: plus the name; the timestamp and the line endings are left out, so "\n" and
		// "\r\n" specs carry the same checksum.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		StringBuilder spec = new StringBuilder("VR:1.0:" + name + ":2026-01-01:00:00:00" + eol);
		md5.update(("VR:1.0:" + name).getBytes("ISO-8859-1"));
		for (String field : fields) {
			md5.update(field.getBytes("ISO-8859-1"));
			spec.append(field).append(eol);
		}
		// 79 is the declared layout length and must agree with what FIELDS compile to.
		String cs = "CS:79:" + name;
		md5.update(cs.getBytes("ISO-8859-1"));
		return spec + cs + ":" + MessageCodec.toHex(md5.digest()) + eol;
	}

	static Layout compiled(String spec) {
		Layout layout = new Layout();
		layout.compile(spec);
		return layout;
	}

	/**
	 * Each field prints as name:type@offset of row 0, x occurrences, / length, after the layout
	 * name and total length.
	 */
	static String shape(Layout layout) {
		StringBuilder sb = new StringBuilder(layout.getName() + "/" + layout.getLength());
		for (Iterator<LayoutField> i = layout.iterator(); i.hasNext();) {
			LayoutField f = i.next();
			sb.append(' ').append(f.getName()).append(':').append(f.getType()).append('@')
					.append(f.getOffset(0)).append('x').append(f.getOccurs()).append('/').append(f.getLength());
		}
		return sb.toString();
	}

	/**
	 * Both exception types count as a refusal because the cases mix bad arguments with calls made
	 * in the wrong state.
	 */
	static void assertRefused(Runnable r) {
		try {
			r.run();
			fail();
		} catch (IllegalArgumentException | IllegalStateException expected) {
		}
	}

	@Test
	public void compileBuildsTheFieldsOfASignedRuleSet() throws Exception {
		Layout layout = compiled(ruleSet("MY-FORM", "\n", FIELDS));
		// Offsets follow the sizes: NAME 0, AMOUNT 10, BALANCE 15, then ROWS at 21 with three
		// 18-byte rows holding DAY at 21 and RUT at 29, so NOTE starts at 21 + 54 = 75 and the
		// total is 79.
		assertEquals("MY-FORM/79 NAME:0@0x1/10 AMOUNT:4@10x1/5 BALANCE:6@15x1/6 ROWS:2@21x3/18"
				+ " DAY:1@21x3/8 RUT:5@29x3/10 NOTE:7@75x1/4", shape(layout));
		// Row 1 of RUT sits one row length further: 29 + 18 = 47.
		assertEquals(47, layout.getField("rut").getOffset(1));
		// The default is trimmed of the spaces around it in the field line.
		assertEquals("nobody", layout.getField("NAME").getDefault());
		assertTrue(layout.exists(" note "));
		assertEquals(shape(layout), shape(compiled(ruleSet("MY-FORM", "\r\n", FIELDS))));
	}

	@Test
	public void compileRefusesAWrongSignatureAndAMissingChecksumLine() throws Exception {
		String spec = ruleSet("MY-FORM", "\n", FIELDS);
		// Dropping the spaces changes the hashed text, so the CS digest no longer matches; the
		// next cases cut off the CS line and alter a type letter.
		assertRefused(() -> compiled(spec.replace("A:10:NAME: nobody ", "A:10:NAME:nobody")));
		assertRefused(() -> compiled(spec.substring(0, spec.indexOf("CS:"))));
		assertRefused(() -> compiled(spec.replace("X:4:NOTE", "Q:4:NOTE")));
		try {
			// An empty spec is expected to throw NullPointerException rather than one of the
			// refusal exceptions.
			compiled("");
			fail();
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void toStringGivesASpecificationThatCompilesToTheSameLayout() throws Exception {
		Layout layout = compiled(ruleSet("MY-FORM", "\n", FIELDS));
		// toString must emit a specification whose recompile keeps the field shape and the
		// signature.
		Layout again = compiled(layout.toString());
		assertEquals(shape(layout), shape(again));
		assertEquals(layout.getSignature(), again.getSignature());
	}

	@Test
	public void addFieldAndCompleteBuildALayoutByHand() {
		Layout layout = new Layout("HAND");
		layout.addField(LayoutField.ALPHA, "CODE", 2, 0, null);
		// A LIST with occurs 2 opens ITEMS; fields join it until a LISTEND with the same name
		// closes it.
		layout.addField(LayoutField.LIST, "ITEMS", 6, 2, null);
		layout.addField(LayoutField.NUMERIC, "QTY", 3, 0, null);
		// Lists cannot nest, a layout with an open list cannot complete, and LISTEND must name the
		// open list and appear only once.
		assertRefused(() -> layout.addField(LayoutField.LIST, "INNER", 2, 1, null));
		assertRefused(() -> layout.complete(null));
		assertRefused(() -> layout.addField(LayoutField.LISTEND, "OTHER", 6, 0, null));
		assertNull(layout.addField(LayoutField.LISTEND, "ITEMS", 6, 0, null));
		assertRefused(() -> layout.addField(LayoutField.LISTEND, "ITEMS", 6, 0, null));
		// getLength is refused until complete has run.
		assertRefused(() -> layout.getLength());
		assertFalse(layout.isComplete());
		layout.complete(null);
		assertEquals("0000000000000000000000", layout.getSignature());
		// QTY is the only list item, so each ITEMS row is 3 bytes: 2 + 2 × 3 = 8, and row 1 of QTY
		// starts at 2 + 3 = 5.
		assertEquals("HAND/8 CODE:0@0x1/2 ITEMS:2@2x2/3 QTY:4@2x2/3", shape(layout));
		assertEquals(5, layout.getField("QTY").getOffset(1));
		// A completed layout takes no more fields and no second complete.
		assertRefused(() -> layout.addField(LayoutField.ALPHA, "MORE", 1, 0, null));
		assertRefused(() -> layout.complete("x"));

		Layout duplicate = new Layout("DUP");
		duplicate.addField(LayoutField.ALPHA, "CODE", 2, 0, null);
		// Names are compared after trimming and case normalization, so " code" clashes with CODE.
		assertRefused(() -> duplicate.addField(LayoutField.TEXT, " code", 1, 0, null));
	}

	/** An ECU descriptor line, as FieldDescriptor.parse reads it. */
	static String descriptor(int kind, int format, int count, int scale, int signed, int size, String type,
			String name) {
		// Fixed 27-column area: kind at column 0, format at 4, and count, scale, signed and size
		// as two-character pairs at 14, 16, 18 and 25.
		char[] c = new char[27];
		java.util.Arrays.fill(c, ' ');
		c[0] = (char) (kind + 32);
		c[4] = (char) (format + 32);
		int[][] numbers = { { 14, count }, { 16, scale }, { 18, signed }, { 25, size } };
		for (int[] n : numbers) {
			// Each number is written in base 96 with both digits offset by 32; size 7 becomes
			// (char) 32 then (char) 39, and 100 would be (char) 33 then (char) 36.
			c[n[0]] = (char) (n[1] / 96 + 32);
			c[n[0] + 1] = (char) (n[1] % 96 + 32);
		}
		return new String(c) + "[" + type + "][" + name + "]";
	}

	static String ecuSpec(String name, String... descriptors) {
		// The header is HD plus the name padded or cut to exactly 10 characters; the closing T
		// line carries the text the layout keeps as its signature.
		StringBuilder sb = new StringBuilder("HD" + (name + "          ").substring(0, 10) + "\n");
		for (String d : descriptors) {
			sb.append(d).append('\n');
		}
		return sb.append("T?a\n").toString();
	}

	static final String[] ECU_FIELDS = { descriptor(2, 1, 0, 2, 0, 7, "5", "AMOUNT"),
			descriptor(12, 5, 0, 0, 0, 4, "", "CODE"), descriptor(12, 2, 0, 0, 1, 3, "", "QTY"),
			descriptor(10, 5, 5, 0, 0, 7, "", "LINES"), descriptor(7, 5, 0, 0, 1, 1, "", "SIGN"),
			descriptor(3, 4, 0, 0, 0, 8, "", "DAY"), descriptor(15, 6, 0, 0, 0, 10, "", "RUT") };

	@Test
	public void compileEcuReadsBase96DescriptorsAndLists() {
		Layout layout = new Layout();
		layout.compileEcu(ecuSpec("ECU-TEST", ECU_FIELDS));
		assertEquals("ECU-TEST", layout.getName());
		assertEquals("?a", layout.getSignature());
		// LINES opens five rows of CODE 4 + QTY 3 = 7, the size given to LINES, so SIGN starts at
		// 7 + 5 × 7 = 42, DAY at 43 and RUT at 51, for a total of 61.
		assertEquals("ECU-TEST/61 AMOUNT:4@0x1/7 LINES:2@7x5/7 CODE:0@7x5/4 QTY:6@11x5/3"
				+ " SIGN:0@42x1/1 DAY:1@43x1/8 RUT:5@51x1/10", shape(layout));
		assertEquals(2, layout.getField("AMOUNT").getScale());
		// Scale comes from the scale column, the default from the bracketed type text.
		assertEquals("5", layout.getField("AMOUNT").getDefault());
		assertEquals("S", layout.getField("SIGN").getDefault());
	}

	@Test
	public void compileEcuRefusesAListWithoutItemsAndTooFewLines() {
		// A list descriptor with nothing after it and an unknown format 9 are refused; a header
		// shorter than ten characters with no descriptors fails with NetException instead.
		assertRefused(() -> new Layout().compileEcu(ecuSpec("BAD", descriptor(10, 5, 5, 0, 0, 7, "", "LINES"))));
		assertRefused(() -> new Layout().compileEcu(ecuSpec("BAD", descriptor(2, 9, 0, 0, 0, 7, "", "X"))));
		try {
			new Layout().compileEcu("HDBAD\nT?a\n");
			fail();
		} catch (NetException expected) {
		}
	}
}
