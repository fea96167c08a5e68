/*
 * Exercises typed fields through a Message bound to the FIELDS layout: alpha, text, numeric with
 * implied decimals, signed, date, RUT and a repeated group of rows. Each test builds a fresh
 * layout and message, so no state passes between tests. message(true) gives the strict mode, where
 * bad values are refused, and message(false) the lenient one, where they are negated, cut or
 * stored as given. Refusals are checked through assertRefused, which accepts any of three
 * exception types.
 */
package cl.pelnorex.netclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class FieldsTest {

	static Layout layout() {
		Layout layout = new Layout("FIELDS");
		layout.addField(LayoutField.ALPHA, "NAME", 6, 0, " abc ");
		layout.addField(LayoutField.TEXT, "NOTE", 4, 0, null);
		layout.addField(LayoutField.NUMERIC, "QTY", 5, 0, null);
		layout.addField(LayoutField.NUMERIC, "PRICE", 7, 2, null);
		layout.addField(LayoutField.SIGNED, "BAL", 5, 1, null);
		layout.addField(LayoutField.DATE, "D4", 4, 0, null);
		layout.addField(LayoutField.DATE, "D6", 6, 0, null);
		layout.addField(LayoutField.DATE, "D8", 8, 0, "15-03-2020");
		layout.addField(LayoutField.DATE, "TODAY", 8, 0, "*");
		layout.addField(LayoutField.RUT, "RUT", 10, 0, null);
		// ROWS repeats three times over CODE (2) and AMT (4), so 3 rows of 6 characters fill its
		// 18.
		layout.addField(LayoutField.LIST, "ROWS", 18, 3, null);
		layout.addField(LayoutField.ALPHA, "CODE", 2, 0, null);
		layout.addField(LayoutField.SIGNED, "AMT", 4, 0, null);
		layout.addField(LayoutField.LISTEND, "ROWS", 18, 0, null);
		layout.complete("?a");
		return layout;
	}

	static Message message(boolean strict) {
		Message m = new Message();
		m.setStrict(strict);
		m.setLayout(layout());
		m.initFields();
		return m;
	}

	static String day(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	static void assertRefused(Runnable r) {
		try {
			r.run();
			fail();
		} catch (IllegalArgumentException | IndexOutOfBoundsException | IllegalStateException expected) {
		}
	}

	@Test
	public void typedFieldsAreWrittenAndReadThroughAMessage() {
		Message m = message(true);
		m.setString("NAME", "Ana");
		m.setNumber("PRICE", new BigDecimal("1234.5"));
		m.setInteger("AMT", 2, -7);
		m.setString("D8", "01-02-2024");
		m.setString("RUT", "12.345.678-5");
		assertEquals("Ana", m.getString("name"));
		// PRICE has 7 digits with 2 implied decimals, so 1234.5 is stored as 0123450 and shown
		// grouped as 1,234.5.
		assertEquals("0123450", m.getData("PRICE"));
		assertEquals("1,234.5", m.getString("PRICE"));
		assertEquals(-7, m.getInteger("AMT", 2));
		// Dates are given as dd-MM-yyyy, and an 8-character date field stores yyyyMMdd.
		assertEquals("20240201", m.getData("D8"));
		// The RUT is stored as 10 characters without separators, check digit last, and shown with
		// group commas.
		assertEquals("0123456785", m.getData("RUT"));
		assertEquals("12,345,678-5", m.getString("RUT"));

		// A serialized and reparsed message keeps its values once the same layout is attached
		// again.
		Message received = MessageTest.parse(m.serialize());
		received.setLayout(layout());
		assertEquals("2024-02-01", day(received.getDate("D8")));
		assertEquals(-7, received.getInteger("AMT", 2));
		assertEquals(1234.5, received.getDouble("PRICE"), 0);
	}

	@Test
	public void initFieldsWritesDefaultsAndCopiesMatchingFields() {
		Message m = message(false);
		assertEquals("abc", m.getString("NAME"));
		assertEquals("00000", m.getData("QTY"));
		assertEquals("2020-03-15", day(m.getDate("D8")));
		assertEquals(day(new Date()), day(m.getDate("TODAY")));
		assertEquals("0-0", m.getString("RUT"));
		assertEquals(' ', m.getChar("NOTE"));
		// initFields fills the whole record, so the data is exactly the layout's length.
		assertEquals(layout().getLength(), m.getDataAll().length());

		Layout otherLayout = new Layout("OTHER");
		otherLayout.addField(LayoutField.ALPHA, "NAME", 6, 0, null);
		otherLayout.addField(LayoutField.ALPHA, "QTY", 5, 0, null);
		otherLayout.complete(null);
		Message other = new Message();
		other.setLayout(otherLayout);
		other.setString("NAME", "Pedro");
		other.setString("QTY", "12");
		m.initFields(other);
		assertEquals("Pedro", m.getString("NAME"));
		// NAME is copied from the other message, while QTY, an alpha field there, reads back as 0
		// here.
		assertEquals(0, m.getInteger("QTY"));

		assertSame(m.getLayout(), m.verifyLayout(" fields "));
		assertRefused(() -> m.verifyLayout("OTHER"));
		assertRefused(() -> m.getString("MISSING"));
		assertRefused(() -> new Message().getString("NAME"));
	}

	@Test
	public void numericFieldsRefuseOrNegateNegativesAndCheckLength() {
		assertRefused(() -> message(true).setInteger("QTY", -5));
		assertRefused(() -> message(true).setInteger("QTY", 123456));
		assertRefused(() -> message(true).setString("NAME", "toolong"));
		assertRefused(() -> message(true).setString("QTY", "abc"));
		Message m = message(false);
		// Lenient mode drops the sign of -5 and keeps the first five digits of 123456.
		m.setInteger("QTY", -5);
		assertEquals(5, m.getInteger("QTY"));
		m.setInteger("QTY", 123456);
		assertEquals("12345", m.getData("QTY"));
		m.setString("NAME", "toolong");
		assertEquals("toolon", m.getString("NAME"));
		m.setString("QTY", "1,234");
		assertEquals(1234, m.getInteger("QTY"));
	}

	@Test
	public void signedFieldsOverpunchTheLastDigitInBothForms() {
		Message m = message(false);
		m.setSignANSI(false);
		m.setDouble("BAL", -12.5);
		// Without ANSI signs the last digit of a negative value becomes a single character outside
		// ASCII, which survives serialization at the field offset plus 4.
		assertEquals("0012\u00B5", m.getData("BAL"));
		assertEquals(new BigDecimal("-12.5"), m.getNumber("BAL"));
		assertEquals('\u00B5', MessageTest.parse(m.serialize()).getDataAll().charAt(m.getField("BAL").getOffset(0) + 4));

		m.setSignANSI(true);
		m.setDouble("BAL", -12.5);
		// ANSI overpunch: -12.5 is digits 00125 with the last 5 written as N, and -3 is 00030 with
		// the last 0 written as '}'.
		assertEquals("0012N", m.getData("BAL"));
		m.setDouble("BAL", -3);
		assertEquals("0003}", m.getData("BAL"));
		assertEquals(-3, m.getInteger("BAL"));
		// Positive overpunch: E is +5 and '{' is +0, so 0012E reads 12.5 and 0003{ reads 3; '#' is
		// not an overpunched digit and is refused.
		m.setData("BAL", "0012E");
		assertEquals(new BigDecimal("12.5"), m.getNumber("BAL"));
		m.setData("BAL", "0003{");
		assertEquals(3, m.getInteger("BAL"));
		m.setData("BAL", "0012#");
		assertRefused(() -> m.getNumber("BAL"));
	}

	@Test
	public void dateFieldsReadTheEmptyDateAndTheCenturyWindow() {
		Message m = message(false);
		m.setData("D8", "00000000");
		// An all-zero date reads as the field's default, 15-03-2020.
		assertEquals("2020-03-15", day(m.getDate("D8")));
		// Two-digit years 49 and 50 land in the 2000s and 51 in the 1900s; a 4-character date is
		// yyMM, read as the first day of the month.
		m.setData("D6", "491231");
		assertEquals("2049-12-31", day(m.getDate("D6")));
		m.setData("D6", "510101");
		assertEquals("1951-01-01", day(m.getDate("D6")));
		m.setData("D4", "5003");
		assertEquals("2050-03-01", day(m.getDate("D4")));
		m.setString("D4", "*");
		assertEquals(new SimpleDateFormat("yyMM").format(new Date()), m.getData("D4"));
		m.setString("D6", "24-12-1999");
		assertEquals("991224", m.getData("D6"));
		assertEquals("24-12-1999", m.getString("D6"));
		assertRefused(() -> m.setString("D6", "not a date"));
		assertRefused(() -> new Layout("X").addField(LayoutField.DATE, "D5", 5, 0, null));
	}

	@Test
	public void rutFieldsVerifyTheCheckDigitWhenStrict() {
		Message m = message(true);
		// A strict RUT must carry a correct check digit, and a lower-case k is stored upper-cased.
		m.setString("RUT", "6-k");
		assertEquals("000000006K", m.getData("RUT"));
		assertRefused(() -> m.setString("RUT", "12.345.678-4"));
		assertRefused(() -> m.setString("RUT", "12345678"));
		assertRefused(() -> m.setString("RUT", "123.456.789.012-?"));
		Message loose = message(false);
		loose.setString("RUT", "12,345,678-4");
		assertEquals("12,345,678-4", loose.getString("RUT"));
		// Lenient mode keeps only the last nine body digits and the check character as given.
		loose.setString("RUT", "123.456.789.012-?");
		assertEquals("456789012?", loose.getData("RUT"));
	}

	@Test
	public void repeatedGroupsAndNullFields() {
		Message m = message(false);
		LayoutField rows = m.getField("ROWS");
		assertEquals(3, m.getOccurs("CODE"));
		// Row indexes run from 0 to 2; row 2 of CODE sits at the offset rows.getOffset(2) gives,
		// and index 3 is refused.
		m.setString("CODE", 2, "zz");
		assertEquals(rows.getOffset(2), m.getDataAll().indexOf("zz"));
		assertEquals("zz", rows.getString(m, 2).substring(0, 2));
		assertRefused(() -> m.setString("CODE", 3, "x"));
		assertRefused(() -> m.getString("NAME", 1));

		m.setNull("AMT", 1);
		assertTrue(m.isNull("AMT", 1));
		assertNull(m.getNumber("AMT", 1));
		assertEquals(0, m.getInteger("AMT", 1));
		m.setNull("D8");
		assertNull(m.getDate("D8"));
		// Nulling a whole ROWS row nulls each field in it but leaves the other rows alone.
		m.setNull("ROWS", 1);
		assertTrue(m.isNull("CODE", 1));
		assertFalse(m.isNull("CODE", 2));
	}

	@Test
	public void toXmlAndToTagStringWriteRowsUpToTheFirstNullOne() {
		Message m = message(false);
		m.setString("NAME", "Ana");
		m.setNull("NOTE");
		m.setString("CODE", 0, "a1");
		m.setInteger("AMT", 0, -4);
		m.setNull("ROWS", 1);
		m.setString("CODE", 2, "c3");
		m.setNull("TODAY");
		String xml = m.toXml(false);
		assertTrue(xml, xml.startsWith("<FIELDS><NAME>Ana</NAME><QTY>0</QTY><PRICE>0.00</PRICE>"));
		assertTrue(xml, xml.contains("<D8>2020-03-15</D8><RUT>0-0</RUT><ROWS><CODE>a1</CODE><AMT>-4</AMT></ROWS></FIELDS>"));
		// Null fields are left out, and rows stop at the first null one, so row 2's c3 is never
		// written although it is set.
		assertFalse(xml, xml.contains("NOTE") || xml.contains("c3") || xml.contains("TODAY"));
		assertTrue(m.toXml(true).contains("\n"));

		String tags = m.toTagString(null);
		assertTrue(tags, tags.startsWith("FIELDS[NAME=Ana;QTY=0;"));
		assertTrue(tags, tags.endsWith("RUT=0-0;ROWS:3=[CODE:1=a1;AMT:1=-4;];]"));
		// Without a layout the whole data, trailing space included, becomes one MESSAGE element or
		// one bracketed tag.
		assertEquals("<MESSAGE>raw </MESSAGE>", new Message("raw ").toXml(false));
		assertEquals("[raw ]", new Message("raw ").toTagString("|"));
	}
}
