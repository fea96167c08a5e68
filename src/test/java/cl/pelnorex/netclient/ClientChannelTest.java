/*
 * Runs ClientChannel against the NetServer at the inherited uri, with server channels that answer
 * transactions or send multicasts. The tests cover concurrent slots, reconnecting one channel
 * object, failure of a waiting slot when the NetServer goes away, logon refusal, and multicast
 * delivery with traffic logging.
 */
package cl.pelnorex.netclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ClientChannelTest extends StandInTest {

	/**
	 * Each ECHO reply is delayed 100 ms, so the three calls overlap on three slots and each reply
	 * must reach its own caller by sequence.
	 */
	@Test
	public void transactionsGoThroughSeveralSlotsAtOnce() throws Exception {
		TestServer server = new TestServer();
		server.registerTransaction("ECHO", (name, m) -> {
			Thread.sleep(100);
			server.sendAckReply(m.getData());
		});
		server.start("srv");
		ClientChannel client = client("teller");
		assertEquals("TELLER", client.getName());
		assertEquals(MessageCodec.version(), client.getVersion());

		ExecutorService pool = Executors.newFixedThreadPool(3);
		List<Future<Message>> replies = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			String data = "call " + i;
			replies.add(pool.submit(() -> call(client, "SRV.ECHO", data)));
		}
		for (int i = 0; i < 3; i++) {
			assertEquals("call " + i, replies.get(i).get(5, TimeUnit.SECONDS).getData());
		}
		pool.shutdown();
		client.close();
		// The same ClientChannel object logs on five more times under new names, once after each
		// close.
		for (int i = 0; i < 5; i++) {
			client.connect("teller" + i, uri);
			assertEquals("again", call(client, "SRV.ECHO", "again").getData());
			client.close();
		}
	}

	@Test
	public void aWaitingSlotFailsWhenTheNetServerCloses() throws Exception {
		ServerChannel server = new ServerChannel();
		ServerEvent event = new ServerEvent();
		server.connect("srv", uri);
		server.waitForEvent(event, 0);
		ClientChannel client = client("teller");
		ClientSlot waiting = client.newSlot();
		BlockingQueue<Throwable> failures = new LinkedBlockingQueue<>();
		new Thread(() -> {
			try {
				waiting.sendTransaction("SRV.ECHO", new Message("never answered"));
			} catch (Throwable e) {
				failures.add(e);
			}
		}).start();
		server.waitForEvent(event, 0);
		// Closing the NetServer tears the channel down, which fails the slot blocked in
		// sendTransaction.
		netServer.close();
		assertTrue(next(failures) instanceof NetException);
		try {
			// Afterwards the same slot fails on writing rather than on waiting, because the socket
			// is closed.
			waiting.sendTransaction("SRV.ECHO", new Message("closed"));
			fail();
		} catch (WriteException expected) {
		}
	}

	@Test
	public void aSecondLogonUnderTheSameNameIsRefused() {
		ClientChannel first = client("twin");
		try {
			// The server's refusal text reaches the caller after 'Logon refused: '; nothing
			// listens on port 1, so that connect fails before any logon.
			client("twin");
			fail();
		} catch (ConnectException expected) {
			assertEquals("Logon refused: Client TWIN is already connected", expected.getMessage());
		}
		try {
			new ClientChannel().connect("nobody", "tcp://localhost:1");
			fail();
		} catch (ConnectException expected) {
		}
		first.close();
	}

	@Test
	public void multicastsReachTheListenerAndUnlistenedOnesAreUnsubscribed() throws Exception {
		BlockingQueue<String> clientLog = logOf(ClientChannel.class);
		// Both properties are set before client() constructs the channel, since the outbound flag
		// is read in the constructor; the B lines then show encrypted frames traced both ways.
		System.setProperty("cl.pelnorex.netclient.client.inbound", "true");
		System.setProperty("cl.pelnorex.netclient.client.outbound", "true");
		ClientChannel client;
		try {
			client = client("watcher");
		} finally {
			System.clearProperty("cl.pelnorex.netclient.client.inbound");
			System.clearProperty("cl.pelnorex.netclient.client.outbound");
		}
		awaitLine(clientLog, "WATCHER o [B] ");
		awaitLine(clientLog, "WATCHER i [B] ");
		BlockingQueue<String> news = new LinkedBlockingQueue<>();
		client.enableMulticast("news", (name, m) -> news.add(name + " " + m.getData()));
		// A Q request for OTHER, a name with no listener, is also answered with '#'.
		assertEquals('#', call(client, "GATEWA.[E]", "Q OTHER").getReplyCode());

		ServerChannel sender = new ServerChannel();
		sender.connect("sender", uri);
		sender.sendMulticast("NEWS", "hello");
		// The listener gets the upper-cased name together with the data.
		assertEquals("NEWS hello", next(news));
		sender.sendMulticast("OTHER", "unheard");
		awaitLine(clientLog, "Q OTHER");
		client.close();
		sender.stop();
	}
}
