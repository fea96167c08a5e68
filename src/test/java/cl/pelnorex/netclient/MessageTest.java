/*
 * Covers Message: the wire form written by serialize and read back by unserialize, header fields
 * that keep only part of their value, labels keyed by characters from '0' to 'z', fixed-position
 * substring and replace on the data, data-only mode, clone and toMessage, and the labels a layout
 * adds.
 */
package cl.pelnorex.netclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MessageTest {

	static Message parse(byte[] bytes) {
		return Message.unserialize(bytes, 0, bytes.length);
	}

	static void assertRefused(byte[] bytes) {
		try {
			parse(bytes);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void serializeAndUnserializeRoundTripHeaderLabelsAndData() {
		Message m = new Message("hello  ");
		m.setSequence(300);
		m.setOperCode('9');
		m.setSessionID(0x141);
		m.setTranCode('$');
		m.setProtCode('5');
		m.setServerCode(0x1234);
		m.setFormCode(0x0102);
		m.setLabel('S', "BOX");
		m.setLabel('T', "PROC");
		m.setLabel('C', "");

		Message r = parse(m.serialize());
		// Only the low byte of the sequence survives: 300 − 256 = 44; the session ID likewise
		// keeps 0x41 of 0x141.
		assertEquals(44, r.getSequence());
		assertEquals('9', r.getOperCode());
		assertEquals(0x41, r.getSessionID());
		// The value set through setTranCode is read back through getReplyCode.
		assertEquals('$', r.getReplyCode());
		assertEquals('5', r.getProtCode());
		assertEquals(0x1234, r.getServerCode());
		assertEquals(0x0102, r.getFormCode());
		assertEquals("BOX", r.getLabel('S'));
		assertEquals("PROC", r.getLabel('T'));
		// An empty label is not transmitted and reads back as null.
		assertNull(r.getLabel('C'));
		assertEquals("hello  ", r.getDataAll());
		// getData drops the trailing spaces that getDataAll keeps.
		assertEquals("hello", r.getData());
		assertEquals(m.toString(), r.toString());

		byte[] typed = m.serialize(true);
		// The typed form starts with a space byte, and unserialize must be given the same flag to
		// read it.
		assertEquals(' ', typed[0]);
		assertEquals('9', Message.unserialize(typed, 0, typed.length, true).getOperCode());
	}

	@Test
	public void unserializeReadsTheMulticastNameAndRefusesMalformedBytes() {
		Message u = new Message("pricesxx  payload");
		u.setOperCode('U');
		Message r = parse(u.serialize());
		// Operation code U makes the start of the data the multicast name, upper-cased and also
		// stored as label '3'; the separating spaces do not stay in the data.
		assertEquals("PRICESXX", r.getMulticastName());
		assertEquals("PRICESXX", r.getLabel('3'));
		assertEquals("payload", r.getDataAll());

		Message shortName = new Message("abc");
		shortName.setOperCode('U');
		// A multicast whose data is too short for the name is refused, as are stray bytes and a
		// message cut short by one byte.
		assertRefused(shortName.serialize());
		assertRefused(new byte[] { 32, 32, 'x', 'y' });
		assertRefused(new byte[] { 32, 32, 28 });
		byte[] truncated = new Message().serialize();
		assertRefused(java.util.Arrays.copyOf(truncated, truncated.length - 1));
	}

	@Test
	public void labelsAreRangeCheckedAndRemovable() {
		Message m = new Message();
		assertFalse(m.hasLabel('/'));
		// Label keys run from '0' to 'z'; '/' and '{' sit just outside and throw
		// IndexOutOfBoundsException.
		try {
			m.setLabel('{', "x");
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
		try {
			m.getLabel('/');
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
		m.setLabel('0', "lo");
		m.setLabel('z', "hi");
		assertEquals('0', m.getMinLabelKey());
		assertEquals('z', m.getMaxLabelKey());
		m.removeLabel('z');
		assertFalse(m.hasLabel('z'));
		assertEquals("lo", parse(m.serialize()).getLabel('0'));
		m.removeLabels();
		assertFalse(m.hasLabel('0'));
		assertNull(parse(m.serialize()).getLabel('0'));
	}

	@Test
	public void substringAndReplaceHandlePaddingTruncationAndTheNullMarker() {
		Message m = new Message("AB  CD");
		// substring trims trailing padding, clamps an end past the data, and gives an empty string
		// when the start is beyond it.
		assertEquals("AB", m.substring(0, 4));
		assertEquals("CD", m.substring(4, 99));
		assertEquals("", m.substring(10, 12));
		// The text is cut to the 3-character range and overwrites positions 2 to 4: AB + HEL + D.
		m.replace(2, 5, "HELLO");
		assertEquals("ABHELD", m.getDataAll());
		// Writing past the end pads with spaces up to position 8 and pads the short text to the
		// 2-character width.
		m.replace(8, 10, "X");
		assertEquals("ABHELD  X ", m.getDataAll());
		// A null value fills the range with the 0x1A marker, and substring of that range returns
		// null.
		m.replace(0, 2, null);
		assertNull(m.substring(0, 2));
		assertEquals("\u001a\u001a", m.getDataAll().substring(0, 2));
		// An empty range changes nothing.
		m.replace(3, 3, "ignored");
		assertEquals("ABHELD  X ".substring(2), m.getDataAll().substring(2));
	}

	@Test
	public void dataOnlyMessagesSerializeTheirDataAlone() {
		Message m = new Message("plain text");
		m.setLabel('S', "BOX");
		m.setDataOnly(true);
		// In data-only mode the labels are left out and serialize returns just the data bytes.
		assertArrayEquals("plain text".getBytes(), m.serialize());
		assertEquals("plain text", m.toString());
		m.setDataBytes(new byte[] { (byte) 0xB5, 'a' });
		// Data bytes above 0x7F come back unchanged.
		assertArrayEquals(new byte[] { (byte) 0xB5, 'a' }, m.getDataBytes());
	}

	@Test
	public void cloneCopiesLabelsAndDataAndToMessageConverts() {
		Message m = new Message("data");
		m.setLabel('S', "BOX");
		Message c = (Message) m.clone();
		// Changes to the clone leave the original's label and data untouched.
		c.setLabel('S', "OTHER");
		c.replace(0, 1, "X");
		assertEquals("BOX", m.getLabel('S'));
		assertEquals("data", m.getDataAll());
		assertEquals("Xata", c.getDataAll());

		assertSame(m, Message.toMessage(m));
		assertEquals("", Message.toMessage(null).getDataAll());
		// toMessage returns a Message argument itself, turns null into empty data and other
		// objects into their string form.
		assertEquals("42", Message.toMessage(42).getDataAll());
		assertNotSame(m, c);
	}

	@Test
	public void layoutLabelsFollowTheLayout() {
		Layout checksum = new Layout("CK-FORM");
		checksum.addField(LayoutField.ALPHA, "A", 3, 0, null);
		// A short signature goes out as label 'K' and a 32-character one as label 'M', each beside
		// the layout name in 'F'.
		checksum.complete("?a");
		Layout signed = new Layout("SIG-FORM");
		signed.addField(LayoutField.ALPHA, "A", 3, 0, null);
		signed.complete("0123456789abcdef0123456789abcdef");

		Message m = new Message();
		m.setLayout(checksum);
		Message r = parse(m.serialize());
		assertEquals("CK-FORM", r.getLabel('F'));
		assertEquals("?a", r.getLabel('K'));
		assertNull(r.getLabel('M'));

		m.setLayout(signed);
		r = parse(m.serialize());
		assertEquals("0123456789abcdef0123456789abcdef", r.getLabel('M'));
		assertNull(r.getLabel('K'));
		// a received message keeps its layout labels when serialized again
		assertEquals("SIG-FORM", parse(r.serialize()).getLabel('F'));

		// Clearing the layout removes its labels from the message.
		m.setLayout(null);
		assertNull(m.getLabel('F'));
		assertNull(m.getLabel('M'));
		assertTrue(parse(m.serialize()).getLabel('F') == null);
	}
}
