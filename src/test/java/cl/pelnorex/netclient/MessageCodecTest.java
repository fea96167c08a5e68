/*
 * Unit checks for the static MessageCodec helpers: frame length encoding, blocking reads,
 * service-name parsing, name normalization, hex keys and number parsing, plus the DES cipher's
 * block padding and round trip.
 */
package cl.pelnorex.netclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.regex.Matcher;

import org.junit.Test;

public class MessageCodecTest {

	/**
	 * Mirrors the frame reader's choice: a first byte at or above 0x30, the digit '0', means five
	 * ASCII digits; anything lower means a binary length.
	 */
	private static int readLength(byte[] b) {
		int b1 = b[0] & 0xFF, b2 = b[1] & 0xFF, b3 = b[2] & 0xFF, b4 = b[3] & 0xFF, b5 = b[4] & 0xFF;
		return (0x30 <= b1) ? MessageCodec.parseLengthAscii(b1, b2, b3, b4, b5)
				: MessageCodec.parseLengthBinary(b1, b2, b3, b4, b5);
	}

	@Test
	public void frameLengthIsAsciiUpTo99999AndBinaryAbove() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 108 fits in five digits, so it is written as the text 00108, whose leading '0' is 0x30.
		MessageCodec.writeLength(out, 108);
		assertEquals("00108", new String(out.toByteArray(), "ISO-8859-1"));
		assertEquals(108, readLength(out.toByteArray()));

		out.reset();
		MessageCodec.writeLength(out, 100000);
		// 100000 needs six digits, so it goes binary and big-endian: 0x01 × 65536 + 0x86 × 256 +
		// 0xA0 = 65536 + 34304 + 160, behind a zero first byte that readLength takes as binary.
		assertArrayEquals(new byte[] { 0, 0, 0x01, (byte) 0x86, (byte) 0xA0 }, out.toByteArray());
		assertEquals(100000, readLength(out.toByteArray()));
	}

	@Test
	public void readFullyFailsAtEndOfStream() throws Exception {
		byte[] b = new byte[4];
		// Reads exactly the 4 requested bytes and leaves the fifth in the stream; the shorter
		// stream below ends first and raises EOFException.
		MessageCodec.readFully(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 }), b, 4);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, b);
		try {
			MessageCodec.readFully(new ByteArrayInputStream(new byte[] { 1, 2 }), b, 4);
			fail();
		} catch (EOFException expected) {
		}
	}

	private static String[] service(String name) {
		Matcher m = MessageCodec.serviceNamePattern.matcher(name);
		// The groups are node, box, process and bracketed tran code; a name that does not match
		// gives null.
		return m.matches() ? new String[] { m.group(1), m.group(2), m.group(3), m.group(4) } : null;
	}

	@Test
	public void serviceNamesSplitIntoNodeBoxProcessAndTranCode() {
		assertArrayEquals(new String[] { null, "BOX", "PROC", null }, service("BOX.PROC"));
		assertArrayEquals(new String[] { "NODE", "BOX", "PROC", null }, service("NODE.BOX.PROC"));
		assertArrayEquals(new String[] { null, "ECUSER", null, "!" }, service("ECUSER.[!]"));
		assertArrayEquals(new String[] { "N1", "GATEWA", null, "E" }, service("N1.GATEWA.[E]"));
		assertArrayEquals(new String[] { "NODE", "BOX", "PROC", "T" }, service("NODE.BOX.PROC.[T]"));
		// A lone box and four plain parts both fail to match.
		assertNull(service("BOX"));
		assertNull(service("A.B.C.D"));

		Matcher m = MessageCodec.onewayNamePattern.matcher("NODE.BOX.EVENT");
		assertEquals(true, m.matches());
		assertEquals("NODE", m.group(1));
		assertEquals("EVENT", m.group(3));
		// One-way names take no bracketed tran code.
		assertFalse(MessageCodec.onewayNamePattern.matcher("BOX.[T]").matches());

		// splitName trims and upper-cases, leaving the node null when there is no dot.
		assertArrayEquals(new String[] { null, "PRICES" }, MessageCodec.splitName(" prices "));
		assertArrayEquals(new String[] { "N1", "PRICES" }, MessageCodec.splitName("N1.prices"));
	}

	@Test
	public void namesKeysAndNumbersAreConverted() {
		// normalize turns the dash into an underscore while normalizeName keeps it; both trim and
		// upper-case.
		assertEquals("ECU_COM", MessageCodec.normalize(" ecu-com "));
		assertEquals("ECU-COM", MessageCodec.normalizeName(" ecu-com "));
		// Hex digits are read in either case; toHex writes lowercase.
		assertArrayEquals(new byte[] { 0x01, (byte) 0xAB, 0x7F }, MessageCodec.decodeKey("01ab7F"));
		assertEquals("01ab7f", MessageCodec.toHex(new byte[] { 0x01, (byte) 0xAB, 0x7F }));
		assertEquals("\u00B0\u00B9", MessageCodec.decodeString(MessageCodec.toBytes("\u00B0\u00B9"), 0, 2));
		// Dot and comma grouping give the same number.
		assertEquals(12345678L, MessageCodec.groupDigits(null, "12.345.678").longValue());
		assertEquals(12345678L, MessageCodec.groupDigits(null, "12,345,678").longValue());
		assertEquals("1234.5", MessageCodec.parseBigDecimal("1,234.5").toPlainString());
		assertEquals("123", MessageCodec.parseBigDecimal("000123").toPlainString());
		try {
			MessageCodec.parseBigDecimal("12x");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void desCipherRoundTripsAndPadsToTheBlock() {
		DesCipher cipher = new DesCipher();
		cipher.setKey(MessageCodec.decodeKey("0123456789abcdef"));
		// Padding brings the length to the next multiple of 8: 13 + 3 = 16, and 16 needs none.
		assertEquals(3, cipher.getPadding(13));
		assertEquals(0, cipher.getPadding(16));
		byte[] plain = "sixteen bytes!!!".getBytes();
		byte[] encrypted = cipher.encrypt(plain, 16);
		assertFalse(java.util.Arrays.equals(plain, encrypted));
		assertArrayEquals(plain, cipher.decrypt(encrypted, 16));
	}
}
