package cl.pelnorex.netclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LayoutManagerTest extends StandInTest {

	/**
	 * Builds the signed MY-FORM rule set from LayoutTest with Unix line endings; its checksum line
	 * declares a length of 79.
	 */
	static String ruleSet() throws Exception {
		return LayoutTest.ruleSet("MY-FORM", "\n", LayoutTest.FIELDS);
	}

	/**
	 * Writes the text as ISO-8859-1 bytes, the charset LayoutTest hashes, so each character keeps
	 * a single byte and the embedded MD5 still matches.
	 */
	File writeRuleSet(String fileName, String text) throws Exception {
		File file = new File(layouts.getRoot(), fileName);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	/**
	 * Passes when the action throws NetException whose message or cause text contains the given
	 * part; the cause is included because the detail may sit there rather than in the message. Any
	 * other exception escapes and fails the test.
	 */
	static void assertNetException(Runnable r, String part) {
		try {
			r.run();
			fail();
		} catch (NetException expected) {
			String text = expected.getMessage() + " " + expected.getCause();
			assertTrue(text, text.contains(part));
		}
	}

	@Test
	public void layoutsLoadFromFileUrlsAndAreCachedByNormalizedName() throws Exception {
		// The leading junk line checks that loading skips text before the rule set; with a
		// directory URL the test expects MY-FORM to be found in my_form.asp, lowercased with the
		// dash turned into an underscore.
		writeRuleSet("my_form.asp", "junk before the rule set\n" + ruleSet());
		LayoutManager manager = new LayoutManager(layouts.getRoot().toURI().toString());
		Layout layout = manager.getLayout("MY-FORM");
		assertEquals("MY-FORM", layout.getName());
		// 79 = NAME 10 + AMOUNT 5 + BALANCE 6 + three 18-byte ROWS entries + NOTE 4, as LayoutTest
		// traces.
		assertEquals(79, layout.getLength());
		// Surrounding spaces and the underscore normalize to the same cache key, so the cached
		// instance comes back rather than a reload.
		assertSame(layout, manager.getLayout(" my_form "));

		Layout hand = new Layout("HAND");
		hand.addField(LayoutField.ALPHA, "A", 1, 0, null);
		// putLayout refuses a layout that has not been completed; after complete(null) the same
		// object is accepted and found under a lowercase name.
		try {
			manager.putLayout(hand);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		hand.complete(null);
		manager.putLayout(hand);
		assertSame(hand, manager.getLayout("hand"));
		List<Layout> cached = new ArrayList<>();
		manager.iterator().forEachRemaining(cached::add);
		// Two entries: the loaded MY-FORM and the hand-built HAND.
		assertEquals(2, cached.size());
		manager.clear();
		assertFalse(manager.iterator().hasNext());
		// After clear the file is read again, giving a new instance.
		assertNotSame(layout, manager.getLayout("MY-FORM"));

		writeRuleSet("plain.lay", "no marker here");
		LayoutManager star = new LayoutManager(layouts.getRoot().toURI() + "*.lay");
		// The * in the pattern becomes the lowercased layout name; a file without the rule-set
		// marker and an absent file both fail with that file name in the error.
		assertNetException(() -> star.getLayout("PLAIN"), "plain.lay");
		assertNetException(() -> star.getLayout("MISSING"), "missing.lay");
		try {
			// A URL naming a single file, with neither a trailing slash nor *, is refused when the
			// manager is built, not at lookup.
			new LayoutManager("file:/layouts/form.lay");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void layoutsLoadFromHttpUrlsPlainAndGzipped() throws Exception {
		byte[] plain = ruleSet().getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
			gzip.write(plain);
		}
		// Binding port 0 on loopback lets the system pick a free port, read back later through
		// getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			// Paths under /gz/ get the gzip bytes plus a Content-Encoding header, so the manager
			// must decode the body; other paths get the plain text.
			boolean gzipped = exchange.getRequestURI().getPath().startsWith("/gz/");
			byte[] body = gzipped ? zipped.toByteArray() : plain;
			if (gzipped) {
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			// Only a path ending in my_form.lay gets 200; every other path is a 404 that still
			// carries a body, so the manager has to honour the status and not just read content.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("my_form.lay") ? 200 : 404,
					body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		try {
			String base = "http://localhost:" + http.getAddress().getPort();
			// Mixed-case My-Form still maps to my_form.lay, the only name the handler answers with
			// 200.
			assertEquals(79, new LayoutManager(base + "/gz/*.lay").getLayout("My-Form").getLength());
			assertEquals(79, new LayoutManager(base + "/plain/*.lay").getLayout("MY-FORM").getLength());
			// OTHER hits the 404 branch, and the error must mention the base URL.
			assertNetException(() -> new LayoutManager(base + "/plain/*.lay").getLayout("OTHER"), base);
		} finally {
			// Releases the port without delay, even when an assertion above failed.
			http.stop(0);
		}
	}

	/**
	 * Appends twenty 3-byte FILLER items to the ECU fields so the spec text passes 512 characters,
	 * which the next test asserts before using it.
	 */
	static String longEcuSpec() {
		List<String> fields = new ArrayList<>(java.util.Arrays.asList(LayoutTest.ECU_FIELDS));
		for (int i = 0; i < 20; i++) {
			fields.add(LayoutTest.descriptor(3, 5, 0, 0, 0, 3, "", "FILLER" + i));
		}
		return LayoutTest.ecuSpec("ECU-TEST", fields.toArray(new String[0]));
	}

	@Test
	public void layoutsLoadFromEcuserThroughAServerOrAClientChannel() throws Exception {
		String spec = longEcuSpec();
		assertTrue(spec.length() > 512);
		// The ecuser lookups below are expected to return this spec compiled, and are compared
		// against a local compileEcu of the same text.
		writeRuleSet("ECU-TEST.ecu", spec);
		Layout expected = new Layout();
		expected.compileEcu(spec);

		LayoutManager serverLayouts = new LayoutManager("ecuser://ECU-SRV/");
		ServerChannel server = new ServerChannel();
		server.connect("ecu-srv", uri, serverLayouts);
		// The INIT event completes the connection; the layout requests below are made only after
		// it.
		server.waitForEvent(new ServerEvent(), 0);
		assertEquals(expected.getLength(), server.getLayout("ecu-test").getLength());
		// ECU-COM is supplied by the ecuser side without a file written here; the test pins only
		// its length of 2025.
		assertEquals(2025, serverLayouts.getLayout("ECU-COM").getLength());
		assertNetException(() -> serverLayouts.getLayout("UNKNOWN"), "UNKNOWN");

		LayoutManager clientLayouts = new LayoutManager("ecuser://ECU-CLI/*");
		ClientChannel client = new ClientChannel();
		client.connect("ecu-cli", uri, clientLayouts);
		assertEquals(expected.getLength(), clientLayouts.getLayout("ECU-TEST").getLength());
		client.close();

		// A manager for a service no channel serves fails, naming NOBODY in the error.
		assertNetException(() -> new LayoutManager("ecuser://NOBODY/*").getLayout("ECU-TEST"), "NOBODY");
		server.stop();
	}

	@Test
	public void transactionsArriveWithTheirLayoutApplied() throws Exception {
		writeRuleSet("my_form.lay", ruleSet());
		writeRuleSet("ECU-TEST.ecu", longEcuSpec());
		TestServer server = new TestServer();
		// The handler echoes NAME and the numeric AMOUNT, so the reply shows the layout was
		// applied on the receiving side.
		server.registerTransaction("READ", (name, m) -> server.sendAckReply(m.getString("NAME") + " " + m.getInteger("AMOUNT")));
		server.start("reader", new LayoutManager(layouts.getRoot().toURI() + "*.lay"));
		TestServer ecuServer = new TestServer();
		ecuServer.registerTransaction("READ", (name, m) -> ecuServer.sendAckReply(m.getString("CODE", 4)));
		ecuServer.start("ecusrv", new LayoutManager("ecuser://ECUSRV/*"));
		ClientChannel client = client("writer");

		Message message = new Message();
		message.setLayout(new LayoutManager(layouts.getRoot().toURI() + "*.lay").getLayout("MY-FORM"));
		message.initFields();
		message.setString("NAME", "Ana");
		// AMOUNT was never set, so initFields leaves it at zero and the reply reads Ana 0.
		assertEquals("Ana 0", call(client, "READER.READ", message).getData());

		Layout ecu = new Layout();
		ecu.compileEcu(longEcuSpec());
		Message ecuMessage = new Message();
		ecuMessage.setLayout(ecu);
		ecuMessage.initFields();
		// Row index 4 is the fifth and last of the five LINES rows.
		ecuMessage.setString("CODE", 4, "last");
		assertEquals("last", call(client, "ECUSRV.READ", ecuMessage).getData());

		// Copies only the data, then attaches the MY-FORM name with a signature that differs from
		// the compiled one; the server answers with reply code '$'.
		Message forged = new Message(message.getDataAll());
		forged.setLabel('F', "MY-FORM");
		forged.setLabel('M', "0123456789abcdef0123456789abcdef");
		Message refused = call(client, "READER.READ", forged);
		assertEquals('$', refused.getReplyCode());
		assertEquals("Message with invalid layout signature", refused.getData());
		client.close();
	}
}
