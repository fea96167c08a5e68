package cl.pelnorex.netclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import cl.pelnorex.netclient.stub.NetServerStandIn;

public class ServerChannelTest extends StandInTest {

	@Test
	public void executeServesTransactionsSentByAClient() throws Exception {
		BlockingQueue<String> calls = new LinkedBlockingQueue<>();
		TestServer server = new TestServer() {
			@Override
			public Object beginTransaction(String name, Message message) {
				calls.add("begin " + name);
				return "context";
			}

			@Override
			public void commitTransaction(String name, Object context) {
				calls.add("commit " + name + " " + context);
			}
		};
		server.registerTransaction("UPPER", (name, m) -> server.sendAckReply(m.getData().toUpperCase()));
		server.registerTransaction("FAIL", (name, m) -> {
			throw new IllegalStateException("no stock");
		});
		server.registerTransaction("SILENT", (name, m) -> {
		});
		server.start("srv");
		ClientChannel client = client("shop");

		Message reply = call(client, "SRV.UPPER", "hello");
		// '#' marks an acknowledged reply; the error replies below carry '$'.
		assertEquals('#', reply.getReplyCode());
		assertEquals("HELLO", reply.getData());
		assertEquals("begin UPPER", next(calls));
		assertEquals("commit UPPER context", next(calls));

		// An unregistered bracketed tran code, a handler that throws, one that sends no reply, and
		// an unknown server each come back as error text, not as an exception.
		reply = call(client, "SRV.[Q]", "");
		assertEquals('$', reply.getReplyCode());
		assertEquals("Transaction '[Q]' is not implemented", reply.getData());
		assertEquals("no stock", call(client, "SRV.FAIL", "").getData());
		assertEquals("Transaction SILENT error: missing reply", call(client, "SRV.SILENT", "").getData());
		assertEquals("Server NOBODY is not connected", call(client, "NOBODY.X", "").getData());
		client.close();
	}

	@Test
	public void waitForEventReturnsEachKindOfEvent() throws Exception {
		ServerChannel server = new ServerChannel();
		ServerEvent event = new ServerEvent();
		server.connect("poller", uri);
		assertTrue(server.waitForEvent(event, 0));
		assertEquals(ServerEvent.INIT, event.getType());
		// Stopping and reconnecting under the same name must yield a fresh INIT each time.
		for (int i = 0; i < 5; i++) {
			server.stop();
			server.connect("poller", uri);
			assertTrue(server.waitForEvent(event, 0));
			assertEquals(ServerEvent.INIT, event.getType());
		}

		ClientChannel client = client("asker");
		BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
		// call blocks until the reply, so it runs on another thread while this one takes the
		// TRANSACTION event and answers it.
		new Thread(() -> replies.add(call(client, "POLLER.ASK", "ping"))).start();
		assertTrue(server.waitForEvent(event, 0));
		assertEquals(ServerEvent.TRANSACTION, event.getType());
		assertEquals("ASK", event.getName());
		server.sendAckReply("pong " + event.getMessage().getData());
		assertEquals("pong ping", next(replies).getData());

		server.sendConsole("status");
		assertTrue(server.waitForEvent(event, 0));
		// A console command answers with a REPLY event carrying Accepted.
		assertEquals(ServerEvent.REPLY, event.getType());
		assertEquals("Accepted", event.getMessage().getData());

		server.enableMulticast("news");
		server.sendMulticast("news", "extra");
		assertTrue(server.waitForEvent(event, 0));
		assertEquals(ServerEvent.MULTICAST, event.getType());
		// The multicast name comes back upper-cased.
		assertEquals("NEWS", event.getName());
		assertEquals("extra", event.getMessage().getData());
		server.sendOneWay("POLLER.PING", "hi");
		assertTrue(server.waitForEvent(event, 0));
		assertEquals(ServerEvent.ONEWAY, event.getType());
		assertEquals("PING", event.getName());
		assertEquals("hi", event.getMessage().getData());

		// With nothing pending, a 50 ms wait ends in TIMEOUT and still returns true.
		assertTrue(server.waitForEvent(event, 50));
		assertEquals(ServerEvent.TIMEOUT, event.getType());
		Runnable task = () -> {
		};
		server.runAsync(task);
		assertTrue(server.waitForEvent(event, 0));
		assertEquals(ServerEvent.RUNNABLE, event.getType());
		assertSame(task, event.getRunnable());
		// A zero-delay timer shows up as a TIMER event on the next wait.
		server.startTimer(0);
		assertTrue(server.waitForEvent(event, 0));
		assertEquals(ServerEvent.TIMER, event.getType());
		server.cancelTimer();

		netServer.close();
		assertFalse(server.waitForEvent(event, 0));
		assertFalse(server.waitForEvent(event, 0));
		client.close();
	}

	@Test
	public void serversCallEachOtherSynchronouslyAndWithAReplyListener() throws Exception {
		TestServer callee = new TestServer();
		callee.registerTransaction("ECHO", (name, m) -> callee.sendAckReply(m.getData()));
		callee.registerTransaction("SLOW", (name, m) -> {
			Thread.sleep(500);
			callee.sendAckReply("late");
		});
		callee.start("callee");
		BlockingQueue<String> replies = new LinkedBlockingQueue<>();
		TestServer caller = new TestServer();
		caller.start("caller");

		assertEquals("hi", caller.sendTransaction("CALLEE.ECHO", "hi").getData());
		try {
			// SLOW sleeps 500 ms, longer than the 100 ms limit, so the call throws
			// TimeoutException.
			caller.sendTransaction("CALLEE.SLOW", "x", 100);
			fail();
		} catch (TimeoutException expected) {
		}
		// The asynchronous request is issued inside the caller's loop; the listener gets the reply
		// together with the context passed along with the request.
		caller.runAsync(() -> caller.sendRequest("CALLEE.ECHO", "again",
				(sequence, m, context) -> replies.add(m.getData() + " " + context), "ctx"));
		assertEquals("again ctx", next(replies));
		try {
			// A name with no process part does not fit the service pattern and is refused.
			caller.sendRequest("CALLEE", "x");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		caller.stop();
		caller.awaitEnd();
		// failure stays null when the loop ended without an error.
		assertNull(caller.failure);
	}

	@Test
	public void oneWaysAndMulticastsReachTheirListeners() throws Exception {
		TestServer receiver = new TestServer();
		receiver.start("receiver");
		ServerChannel sender = new ServerChannel();
		sender.connect("sender", uri);
		BlockingQueue<String> news = new LinkedBlockingQueue<>();

		sender.sendOneWay("RECEIVER.ARRIVED", "box 1");
		// The default one-way handling records the event name and data.
		assertEquals("oneway ARRIVED box 1", next(receiver.events));

		// Subscription changes go through runAsync so they take effect inside the receiver's loop;
		// the subscribed marker shows they are done before anything is sent.
		receiver.runAsync(() -> {
			receiver.enableMulticast("news", (name, m) -> news.add(name + " " + m.getData()));
			receiver.enableMulticast("raw", null);
			receiver.events.add("subscribed");
		});
		assertEquals("subscribed", next(receiver.events));
		sender.sendMulticast("NEWS", "first");
		assertEquals("NEWS first", next(news));
		receiver.runAsync(() -> receiver.disableMulticast("news"));
		// The test relies on each one-way MARK being handled after the multicasts sent before it,
		// so waiting for MARK shows those multicasts were already processed or dropped.
		sender.sendOneWay("RECEIVER.MARK", "1");
		assertEquals("oneway MARK 1", next(receiver.events));
		sender.sendMulticast("NEWS", "unheard");
		sender.sendOneWay("RECEIVER.MARK", "unheard sent");
		assertEquals("oneway MARK unheard sent", next(receiver.events));
		receiver.runAsync(() -> receiver.enableMulticast("news", (name, m) -> news.add(name + " " + m.getData())));
		// a multicast without listener makes the default processMulticast disable all of them
		sender.sendMulticast("raw", "x");
		sender.sendOneWay("RECEIVER.MARK", "2");
		assertEquals("oneway MARK 2", next(receiver.events));
		sender.sendMulticast("NEWS", "unheard too");
		sender.sendOneWay("RECEIVER.MARK", "3");
		assertEquals("oneway MARK 3", next(receiver.events));
		// No multicast after the first reached the news listener.
		assertTrue(news.toString(), news.isEmpty());
		assertNull(receiver.failure);
	}

	@Test
	public void timersTimeoutsRunnablesStopAndHalt() throws Exception {
		BlockingQueue<String> ticks = new LinkedBlockingQueue<>();
		TestServer server = new TestServer() {
			@Override
			public void processTimeout() throws Exception {
				ticks.add("timeout");
				super.processTimeout();
			}

			@Override
			public void processTimer() throws Exception {
				ticks.add("own tick");
				super.processTimer();
			}
		};
		server.start("timed");
		server.runAsync(() -> {
			// A 30 ms timeout and a repeating zero-delay timer start together; the test expects
			// the timeout once, then ticks, and later getTimeout back at 0.
			server.setTimeout(30);
			server.startTimer(0, () -> ticks.add("tick"));
		});
		assertEquals("timeout", next(ticks));
		assertEquals("tick", next(ticks));
		assertEquals("tick", next(ticks));
		// A timer without a runnable goes to processTimer; after it no more ticks or timeouts
		// arrive for 2.5 s.
		server.runAsync(() -> server.startTimer(0));
		awaitLine(ticks, "own tick");
		Thread.sleep(2500);
		assertTrue(ticks.toString(), ticks.isEmpty());
		assertEquals(0, server.getTimeout());
		server.stop();
		server.awaitEnd();
		// stop ends the loop with the halt event.
		assertEquals("halt", next(server.events));

		TestServer halted = new TestServer().start("halted");
		netServer.close();
		halted.awaitEnd();
		assertEquals("halt", next(halted.events));
		assertNull(halted.failure);

		TestServer failing = new TestServer();
		netServer = new NetServerStandIn(0, layouts.getRoot());
		uri = "tcp://localhost:" + netServer.getPort();
		failing.start("failing");
		failing.runAsync(() -> {
			throw new IllegalStateException("broken");
		});
		failing.awaitEnd();
		// An exception thrown by a runnable ends the loop and is kept as failure with this
		// message.
		assertEquals("runnable execution terminated with error", failing.failure.getMessage());
	}

	@Test
	public void gatewayServicesErrorsPropertiesAndTrafficLogging() throws Exception {
		BlockingQueue<String> standInLog = logOf(NetServerStandIn.class);
		BlockingQueue<String> serverLog = logOf(ServerChannel.class);
		// The logging properties are set only around connect and cleared in finally so they do not
		// carry into other tests; the log lines still appear afterwards, so they take effect at
		// connect.
		System.setProperty("cl.pelnorex.netclient.server.inbound", "true");
		System.setProperty("cl.pelnorex.netclient.server.outbound", "true");
		ServerChannel server = new ServerChannel();
		try {
			server.connect("logged", uri);
		} finally {
			System.clearProperty("cl.pelnorex.netclient.server.inbound");
			System.clearProperty("cl.pelnorex.netclient.server.outbound");
		}
		awaitLine(serverLog, "LOGGED o [ ] ");
		awaitLine(serverLog, "LOGGED i [ ] ");
		// The timestamp is 14 digits.
		assertTrue(server.getTimestamp().matches("\\d{14}"));
		server.sendConsole("restart");
		awaitLine(standInLog, "LOGGED: console command restart");
		server.sendOperator("page");
		awaitLine(standInLog, "LOGGED: operator command page");
		// The error name is trimmed and upper-cased before it is sent.
		server.sendError(" disk ", "full");
		awaitLine(standInLog, "LOGGED: error DISK: full");

		TestServer held = new TestServer().start("held");
		awaitLine(standInLog, "HELD: release hold");
		held.stop();

		File file = layouts.newFile("server.properties");
		Files.write(file.toPath(), "name=SRV\n".getBytes());
		assertEquals("SRV", ServerChannel.loadProperties(file.getPath()).getProperty("name"));
		try {
			ServerChannel.loadProperties(new File(layouts.getRoot(), "missing").getPath());
			fail();
		} catch (NetException expected) {
		}
		// This channel was connected without a LayoutManager, so getLayout fails with
		// NetException.
		try {
			server.getLayout("ANY");
			fail();
		} catch (NetException expected) {
		}
		server.stop();
		try {
			// Nothing listens on port 1, so connect fails with ConnectException.
			new ServerChannel().connect("nobody", "tcp://localhost:1");
			fail();
		} catch (ConnectException expected) {
		}
	}
}
