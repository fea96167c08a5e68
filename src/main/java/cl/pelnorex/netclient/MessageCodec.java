/*
 * Static helpers for the channels, messages and layouts, holding no instance state. They write and
 * read frame lengths in five bytes, convert between strings and bytes in ISO-8859-1, hex and
 * little-endian pairs, normalize and split names, parse and format dates and numbers under a lock
 * on the shared format, build XML objects, check NetServer URIs and format traffic log lines.
 */
package cl.pelnorex.netclient;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;

/**
 * 
 * MessageCodec.
 * 
 * Framing, byte, name and value conversions shared by the channels, messages
 * and layouts.
 * 
 */

final class MessageCodec {

	/** The library version, the same as the pom's. */
	private static final String VERSION = "1.0.0";

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/** Reads the numbers that NumberField stores and writes. */
	private static final DecimalFormat numberFormat = new DecimalFormat("#,##0.#");

	static {
		// With this set, parse returns a BigDecimal, which parseBigDecimal relies on when it
		// casts.
		numberFormat.setParseBigDecimal(true);
	}

	/**
	 * [NODE.]BOX.PROCESS, [NODE.]BOX.[T] or [NODE.]BOX.PROCESS.[T]: groups
	 * node, box, process and tran code. Of three names the first is the node
	 * only when a name follows the box, so BOX.PROCESS is box and process.
	 */
	static final Pattern serviceNamePattern = Pattern
			.compile("^(?:([\\w-]+)\\.(?=[\\w-]+\\.))?([\\w-]+)\\.(?:([\\w-]+)(?:\\.(?=\\[))?)?(?:\\[(.)\\])?$");

	/** [NODE.]BOX.EVENT: groups node, box and event. */
	static final Pattern onewayNamePattern = Pattern
			.compile("^(?:([\\w-]+)\\.(?=[\\w-]+\\.))?([\\w-]+)\\.([\\w-]+)$");

	private MessageCodec() {

		super();
	}

	// Framing

	static void readFully(InputStream in, byte[] buffer, int length)
			throws IOException {

		// read may return fewer bytes than asked, so this loops until length bytes are in; an end
		// of stream before that throws EOFException, and a length of 0 reads nothing.
		int n;
		for (int offset = 0; offset < length; offset += n) {
			n = in.read(buffer, offset, length - offset);
			if (n < 0) {
				throw new EOFException("End of stream");
			}
		}
	}

	/**
	 * Five ASCII digits, most significant first: '0','1','2','3','4' gives 1234, and any other
	 * byte throws.
	 */
	static int parseLengthAscii(int b1, int b2, int b3, int b4, int b5) {

		int length = 0;
		for (int b : new int[] { b1, b2, b3, b4, b5 }) {
			if (b < '0' || b > '9') {
				throw new IllegalArgumentException("Invalid message length digit: " + b);
			}
			length = length * 10 + (b - '0');
		}
		return length;
	}

	static int parseLengthBinary(int b1, int b2, int b3, int b4, int b5) {

		int length = 0;
		for (int b : new int[] { b1, b2, b3, b4, b5 }) {
			// Big-endian over five bytes; the first byte is shifted past the int's 32 bits, so
			// only the last four set the value.
			length = (length << 8) | (b & 0xFF);
		}
		return length;
	}

	static void writeLength(OutputStream out, int length) throws IOException {

		final byte[] b = new byte[5];
		// Up to 99999 the length goes out as five ASCII digits, 1234 as 01234; above that as
		// binary, 100000 as 00 00 01 86 A0, whose first byte is always 0.
		if (length <= 99999) {
			for (int i = 4, n = length; i >= 0; i--, n /= 10) {
				b[i] = (byte) ('0' + n % 10);
			}
		} else {
			for (int i = 4, n = length; i >= 0; i--, n >>>= 8) {
				b[i] = (byte) n;
			}
		}
		out.write(b);
	}

	// Bytes

	static byte[] toBytes(String text) {

		// ISO-8859-1 maps characters 0 to 255 to one byte each, so string and byte lengths match;
		// other characters become '?'.
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	static String decodeString(byte[] bytes, int offset, int length) {

		return new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
	}

	static int fromBytes(byte low, byte high) {

		// Little-endian pair: low 0x34 and high 0x12 give 0x1234, and lowByte and highByte split
		// it back.
		return (low & 0xFF) | ((high & 0xFF) << 8);
	}

	static int lowByte(int value) {

		return value & 0xFF;
	}

	static int highByte(int value) {

		return (value >> 8) & 0xFF;
	}

	static byte[] copyRange(byte[] bytes, int from, int to) {

		return Arrays.copyOfRange(bytes, from, to);
	}

	static byte[] truncate(byte[] bytes, int length) {

		return Arrays.copyOf(bytes, length);
	}

	/** Hex digits, two a byte, given as bytes. */
	static byte[] packBytes(byte[] hexDigits) {

		return decodeKey(decodeString(hexDigits, 0, hexDigits.length));
	}

	/** Hex digits, two a byte, to bytes. */
	static byte[] decodeKey(String hexDigits) {

		// Two digits per byte: 0aff gives {0x0A, 0xFF}; an odd last digit is dropped, and a
		// non-hex pair throws NumberFormatException.
		final byte[] key = new byte[hexDigits.length() / 2];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) Integer.parseInt(hexDigits.substring(2 * i, 2 * i + 2), 16);
		}
		return key;
	}

	static String toHex(byte[] bytes) {

		final StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0x0F makes negative bytes index correctly, so -1 gives ff.
			sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}

	// Names

	static String normalizeName(String name) {

		return name.trim().toUpperCase();
	}

	static String normalize(String name) {

		// Null passes through; ' my-box ' becomes MY_BOX.
		return (name == null) ? null : normalizeName(name).replace('-', '_');
	}

	// Values

	static String formatDate(SimpleDateFormat format, Date date) {

		// SimpleDateFormat and DecimalFormat are not thread-safe, so each use locks the shared
		// instance.
		synchronized (format) {
			return format.format(date);
		}
	}

	static Date parseDate(SimpleDateFormat format, String text) {

		try {
			synchronized (format) {
				return format.parse(text);
			}
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid date: " + text, e);
		}
	}

	static String formatNumber(DecimalFormat format, Object number) {

		synchronized (format) {
			return format.format(number);
		}
	}

	static BigDecimal parseBigDecimal(String text) {

		final String s = text.trim();
		final ParsePosition position = new ParsePosition(0);
		final Number number;
		synchronized (numberFormat) {
			number = numberFormat.parse(s, position);
		}
		// The whole trimmed text must parse: 1,234.5 gives 1234.5, while 12abc stops at index 2
		// and an empty text gives null, and both are refused.
		if (number == null || position.getIndex() != s.length()) {
			throw new IllegalArgumentException("Invalid number: " + text);
		}
		return (BigDecimal) number;
	}

	/** A number written with or without group separators, '.' or ','. */
	static Long groupDigits(DecimalFormat format, String digits) {

		// Both '.' and ',' are removed before parsing, so 1.234 and 1,234 both give 1234.
		return Long.valueOf(digits.replace(".", "").replace(",", ""));
	}

	static String padField(String text, int length) {

		// Left-pads with '0' up to length, so 42 at 5 gives 00042; longer text is returned whole
		// because nullFill clamps a negative count to 0.
		return nullFill(length - text.length()) + text;
	}

	static String nullFill(int length) {

		final char[] zeros = new char[Math.max(length, 0)];
		Arrays.fill(zeros, '0');
		return new String(zeros);
	}

	// XML

	static Document newDocument() {

		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new NetException(e);
		}
	}

	static Transformer newTransformer() {

		try {
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setErrorListener(new ThrowingErrorListener());
			return transformer;
		} catch (TransformerConfigurationException e) {
			throw new NetException(e);
		}
	}

	/** [LOCATION.]NAME to {location or null, NAME trimmed and upper-cased}. */
	static String[] splitName(String name) {

		// Splits at the last dot: NODE1.news gives {NODE1, NEWS}, a.b.c gives {a.b, C}, and a name
		// without a dot gives a null location.
		final int dot = name.lastIndexOf('.');
		return new String[] { (dot < 0) ? null : name.substring(0, dot),
				normalizeName(name.substring(dot + 1)) };
	}

	// Connection and files

	static URI parseUri(String uri) {

		final URI parsed;
		try {
			parsed = new URI(uri);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid NetServer URI: " + uri, e);
		}
		if (!"tcp".equals(parsed.getScheme()) || parsed.getHost() == null || parsed.getPort() < 0) {
			throw new IllegalArgumentException("Invalid NetServer URI: " + uri);
		}
		return parsed;
	}

	static Socket openSocket(URI uri) throws IOException {

		return new Socket(uri.getHost(), uri.getPort());
	}

	static String resolveUrl(String uri, String name) {

		return uri.replace("*", name);
	}

	static Properties readProperties(String fileName) {

		final Properties properties = new Properties();
		try (InputStream in = new FileInputStream(fileName)) {
			properties.load(in);
		} catch (IOException e) {
			throw new NetException("Could not read properties " + fileName, e);
		}
		return properties;
	}

	/** One log line: name, direction, type and the bytes with the unprintable ones escaped. */
	static String formatFrame(String channelName, char direction, int type,
			byte[] bytes, int length) {

		final StringBuilder sb = new StringBuilder(length + 20);
		sb.append(channelName).append(' ').append(direction).append(" [")
				.append((char) type).append("] ");
		for (int i = 0; i < length; i++) {
			final int b = bytes[i] & 0xFF;
			// Bytes below 0x20 and from 0x7F to 0x9F are shown as <hh>, so a 0x1E byte appears as
			// <1e>; other bytes print as Latin-1 characters.
			if (b < 0x20 || (b >= 0x7F && b < 0xA0)) {
				sb.append('<').append(HEX_DIGITS[b >> 4]).append(HEX_DIGITS[b & 0x0F]).append('>');
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	static String version() {

		return VERSION;
	}

}
